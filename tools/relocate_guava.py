#!/usr/bin/env python3
"""Copies compiled classes for the tests, moving the app's Guava 15 out of Robolectric's way.

The app needs Guava 15 (new Stopwatch(), Stopwatch.elapsedMillis(), Hasher.putString(CharSequence));
Robolectric 4.18 needs a current Guava on the same class path. So the classes that the tests run
are copies whose references to com/google/common/ point at guava15/com/google/common/, next to a
copy of Guava 15 moved the same way; Robolectric keeps the current Guava.

  relocate_guava.py <guava-15 jar> <from dir> <to dir> [<from dir> <to dir> ...]
The jar is copied into the first <to dir>.
"""
import os, re, shutil, struct, sys, zipfile

PATTERN = re.compile(rb"(?<!guava15/)com/google/common/")
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def relocate(data):
    if b"com/google/common/" not in data:
        return data
    count = struct.unpack(">H", data[8:10])[0]
    out, pos, index = [data[:10]], 10, 1
    while index < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = PATTERN.sub(b"guava15/com/google/common/", data[pos + 3:pos + 3 + length])
            out.append(bytes([1]) + struct.pack(">H", len(text)) + text)
            pos += 3 + length
        else:
            out.append(data[pos:pos + 1 + SIZES[tag]])
            pos += 1 + SIZES[tag]
        index += 2 if tag in (5, 6) else 1
    out.append(data[pos:])
    return b"".join(out)


def copy_tree(src, dst):
    for folder, _, files in os.walk(src):
        for name in files:
            source = os.path.join(folder, name)
            target = os.path.join(dst, os.path.relpath(source, src))
            if os.path.exists(target) and os.path.getmtime(target) >= os.path.getmtime(source):
                continue
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if name.endswith(".class"):
                with open(source, "rb") as f:
                    data = relocate(f.read())
                with open(target, "wb") as f:
                    f.write(data)
            else:
                shutil.copyfile(source, target)


def copy_jar(jar, dst):
    marker = os.path.join(dst, "guava15", ".copied")
    if os.path.exists(marker):
        return
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.startswith("com/google/common/") and name.endswith(".class"):
                target = os.path.join(dst, "guava15", name)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with open(target, "wb") as f:
                    f.write(relocate(z.read(name)))
    open(marker, "w").close()


if __name__ == "__main__":
    jar, pairs = sys.argv[1], sys.argv[2:]
    for src, dst in zip(pairs[::2], pairs[1::2]):
        if os.path.isdir(src):
            copy_tree(src, dst)
    copy_jar(jar, pairs[1])
