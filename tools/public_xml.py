#!/usr/bin/env python3
"""Keeps res/values/public.xml in step with the committed R classes.

  public_xml.py          writes public.xml: every resource that res/ holds, with the id R.java gives it
  public_xml.py --check [build dir]  compares the R.java that aapt wrote into <build dir>/aapt-r with the committed ones
"""
import glob, os, re, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
JAVA = os.path.join(ROOT, "src/main/java/com/obdaro/android")
RES = os.path.join(ROOT, "src/main/res")
R_FILES = ["mln/R.java", "common/R.java", "paywall/R.java"]
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
              "integer": "integer", "string-array": "array", "integer-array": "array",
              "array": "array", "plurals": "plurals", "style": "style", "attr": "attr"}


def committed_ids():
    ids = {}
    for name in R_FILES:
        rtype = None
        for line in open(os.path.join(JAVA, name)):
            m = re.search(r"static final class (\w+)", line)
            if m:
                rtype = m.group(1)
            m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line)
            if m and rtype != "styleable":
                ids[(rtype, m.group(1))] = int(m.group(2), 0)
    return ids


def held_resources():
    """The (type, name) pairs that res/ holds, and the ids that only layouts or menus declare."""
    held, declared_ids = set(), set()
    for path in glob.glob(os.path.join(RES, "*", "*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        text = open(path, errors="ignore").read() if path.endswith(".xml") else ""
        if folder == "values":
            if path.endswith("public.xml"):
                continue
            for tag, name in re.findall(r"<(\w[\w-]*)\s[^>]*?name=\"([\w.]+)\"", text):
                if tag in VALUE_TAGS and not (tag == "attr" and name.startswith("android:")):
                    held.add((VALUE_TAGS[tag], name.replace(".", "_")))
                elif tag == "item":
                    m = re.search(r'<item\s[^>]*?(?:name="%s"[^>]*?type="(\w+)"|type="(\w+)"[^>]*?name="%s")' % (name, name), text)
                    if m:
                        held.add((m.group(1) or m.group(2), name))
                        if (m.group(1) or m.group(2)) == "id":
                            declared_ids.add(name)
        else:
            held.add((folder, os.path.basename(path).split(".")[0]))
        held.update(("id", n) for n in re.findall(r"@\+id/(\w+)", text))
    return held, {name for rtype, name in held if rtype == "id"} - declared_ids


def write():
    ids = committed_ids()
    held, layout_ids = held_resources()
    # aapt only takes a <public> id that a values file declares.
    lines = ['    <item type="id" name="%s"/>' % name for name in sorted(layout_ids)]
    for rtype, name in sorted(held):
        if (rtype, name) not in ids:
            sys.exit("res/ holds %s/%s, which no committed R class names" % (rtype, name))
        public_name = name
        if rtype == "style":
            public_name = name.replace("_", ".")
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (rtype, public_name, ids[(rtype, name)]))
    with open(os.path.join(RES, "values/public.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py: the ids of the committed R classes. -->\n<resources>\n%s\n</resources>\n' % "\n".join(lines))


def check():
    ids = committed_ids()
    bad = 0
    target = sys.argv[2] if len(sys.argv) > 2 else os.path.join(ROOT, "target")
    generated = glob.glob(os.path.join(target, "aapt-r/**/R.java"), recursive=True)[0]
    rtype = None
    for line in open(generated):
        m = re.search(r"static final class (\w+)", line)
        if m:
            rtype = m.group(1)
        m = re.search(r"static final int (\w+)=(0x[0-9a-f]+);", line)
        if m and rtype != "styleable" and ids.get((rtype, m.group(1))) != int(m.group(2), 16):
            print("aapt gave %s/%s %s, R.java %s" % (rtype, m.group(1), m.group(2), ids.get((rtype, m.group(1)))))
            bad += 1
    sys.exit(1 if bad else 0)


if __name__ == "__main__":
    check() if "--check" in sys.argv else write()
