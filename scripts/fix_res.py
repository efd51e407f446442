"""Rewrites the AAPT2-only forms of a library's res/ folder that Debian's aapt (aapt1) rejects."""
import os
import re
import sys

root = sys.argv[1]
for folder in os.listdir(root):
    path = os.path.join(root, folder)
    for name in os.listdir(path):
        if not name.endswith(".xml"):
            continue
        file = os.path.join(path, name)
        with open(file, encoding="utf-8") as f:
            text = f.read()
        old = text
        if folder.startswith("values"):
            # <id name="x"/> -> <item type="id" name="x"/>
            text = re.sub(r'<id\s+(name="[^"]+")\s*(/>|>\s*</id>)', r'<item type="id" \1/>', text)
            # an android: attribute inside a declare-styleable takes no format
            text = re.sub(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]*")',
                          r'\1\2', text)
            text = re.sub(r'(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"',
                          r'\1', text)
        elif folder.startswith("layout"):
            # a forward "@id/x" to an id declared later with "@+id/x"
            for ident in set(re.findall(r'"@\+id/([A-Za-z0-9_]+)"', text)):
                first = text.index('"@+id/%s"' % ident)
                head = text[:first].replace('"@id/%s"' % ident, '"@+id/%s"' % ident)
                text = head + text[first:]
        if text != old:
            with open(file, "w", encoding="utf-8") as f:
                f.write(text)
