#!/usr/bin/env python3
"""Gathers every part's sources (NNN_*/src/main/java, stubs/src/main/java) and resources
(*/src/main/resources) into one tree for the one compile, leaving out the repo-relative
paths listed in build/left-out.txt. Fails when two kept files define the same class.

usage: gather.py <project root> <output folder>
"""
import os, re, shutil, sys

root, out = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
left_out = set()
with open(os.path.join(root, "build", "left-out.txt"), encoding="utf-8") as f:
    for line in f:
        line = line.split("#", 1)[0].strip()
        if line:
            left_out.add(line)

parts = sorted(d for d in os.listdir(root) if re.match(r"\d{3}_", d)) + ["stubs"]
PACKAGE = re.compile(r"^\s*package\s+([\w.]+)", re.M)

shutil.rmtree(out, ignore_errors=True)
classes, clashes, kept = {}, [], 0
for part in parts:
    for kind in ("java", "resources"):
        base = os.path.join(root, part, "src", "main", kind)
        for folder, _, files in os.walk(base):
            for name in sorted(files):
                path = os.path.join(folder, name)
                rel = os.path.relpath(path, root)
                if rel in left_out:
                    continue
                inner = os.path.relpath(path, base)
                if kind == "java":
                    if not name.endswith((".java", ".kt")):
                        continue
                    with open(path, encoding="utf-8", errors="replace") as src:
                        m = PACKAGE.search(src.read())
                    fqcn = (m.group(1) + "." if m else "") + name.rsplit(".", 1)[0]
                    if fqcn in classes:
                        clashes.append(f"{fqcn}: {classes[fqcn]} and {rel}")
                        continue
                    classes[fqcn] = rel
                    kept += 1
                target = os.path.join(out, kind, inner)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                shutil.copyfile(path, target)

if clashes:
    print("Two kept files define the same class; put one of each on build/left-out.txt:", file=sys.stderr)
    print("\n".join(clashes), file=sys.stderr)
    sys.exit(1)
os.makedirs(os.path.join(out, "java"), exist_ok=True)
os.makedirs(os.path.join(out, "resources"), exist_ok=True)
print(f"gathered {kept} source files into {out}")
