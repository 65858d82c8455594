#!/usr/bin/env python3
"""Writes res/values/public.xml and ids.xml: every resource defined in src/main/res (and every view id
that a layout or the code uses) is pinned to its id in the checked-in R.java."""
import os, re, glob
RES = "src/main/res"
r = open("src/main/java/com/synotor/trivial/R.java").read()
ids = {}
for cls, body in re.findall(r"class (\w+) \{(.*?)\n    \}", r, re.S):
    for name, val in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
        ids[(cls, name)] = val
defined = set()
for f in glob.glob(RES + "/values*/*.xml"):
    if f.endswith(("public.xml", "ids.xml")):
        continue
    t = open(f).read()
    for tag, name in re.findall(r"<(string-array|integer-array|array|string|color|dimen|style|bool|integer|plurals)\s+name=\"([\w.]+)\"", t):
        typ = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
        defined.add((typ, name.replace(".", "_"), name))
    for typ, name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"(\w+)\"", t):
        defined.add((typ, name, name))
for d in glob.glob(RES + "/*"):
    typ = os.path.basename(d).split("-")[0]
    if typ == "values":
        continue
    for f in glob.glob(d + "/*"):
        n = os.path.basename(f).split(".")[0]
        defined.add((typ, n, n))
used_ids = set()
for f in glob.glob(RES + "/layout*/*.xml"):
    used_ids |= set(re.findall(r"@\+?id/(\w+)", open(f).read()))
for f in glob.glob("src/main/java/**/*.java", recursive=True) + glob.glob("stubs/java/**/*.java", recursive=True):
    if not f.endswith("/R.java"):
        used_ids |= set(re.findall(r"\bR\.id\.(\w+)", open(f).read()))
pub, idx = [], []
for typ, key, name in sorted(defined):
    if (typ, key) in ids:
        pub.append('    <public type="%s" name="%s" id="%s"/>' % (typ, name, ids[(typ, key)]))
for n in sorted(used_ids):
    if ("id", n) in ids:
        idx.append('    <item type="id" name="%s"/>' % n)
        pub.append('    <public type="id" name="%s" id="%s"/>' % (n, ids[("id", n)]))
head = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
open(RES + "/values/public.xml", "w").write(head + "\n".join(pub) + "\n</resources>\n")
open(RES + "/values/ids.xml", "w").write(head + "\n".join(idx) + "\n</resources>\n")
print(len(pub), "pinned")
