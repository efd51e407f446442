"""Writes each library package's R class from the library's own R.txt, with the final ids of the
app's R.txt (aapt's --output-text-symbols). Symbols that the app's R lacks are skipped.
Usage: library_r.py <app R.txt> <output source dir> <unpacked aar dir>..."""
import os
import re
import sys

app_r, out, aars = sys.argv[1], sys.argv[2], sys.argv[3:]


def read(path):
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


app = read(app_r)
app_package = open(os.path.join(out, "..", "..", "AndroidManifest.xml"), encoding="utf-8").read()
app_package = re.search(r'package="([^"]+)"', app_package).group(1)
written = {app_package}
for aar in aars:
    r_txt = os.path.join(aar, "R.txt")
    manifest = os.path.join(aar, "AndroidManifest.xml")
    if not os.path.isfile(r_txt) or not os.path.isfile(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    if package in written:
        continue
    written.add(package)
    types = {}
    for (kind, name) in read(r_txt):
        if (kind, name) in app:
            java_type, value = app[(kind, name)]
            types.setdefault(kind, []).append((java_type, name, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(types):
        lines.append("    public static final class %s {" % kind)
        for java_type, name, value in sorted(types[kind], key=lambda t: t[1]):
            if java_type == "int[]":
                value = "new int[] " + value
            lines.append("        public static final %s %s = %s;" % (java_type, name, value))
        lines.append("    }")
    lines.append("}")
    folder = os.path.join(out, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
