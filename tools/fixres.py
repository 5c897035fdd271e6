#!/usr/bin/env python3
"""Copies a library's res/ folder and fixes what Debian's aapt (v1, API 29 framework-res) refuses.

- drops values-vNN / any -vNN folder with NN > 29;
- rewrites the aapt2 shorthand <id name="x"/> as <item type="id" name="x"/>;
- drops <attr name="android:lStar"/> (API 31) from declare-styleables.
Usage: fixres.py SRC_RES DST_RES LOG
"""
import os, re, shutil, sys

src, dst, log = sys.argv[1:4]
notes = []
for root, dirs, files in os.walk(src):
    rel = os.path.relpath(root, src)
    top = rel.split(os.sep)[0]
    m = re.search(r'-v(\d+)(-|$)', top)
    if m and int(m.group(1)) > 29:
        notes.append(f'{src}: dropped {top}')
        dirs[:] = []
        continue
    os.makedirs(os.path.join(dst, rel), exist_ok=True)
    for f in files:
        s, d = os.path.join(root, f), os.path.join(dst, rel, f)
        if f.endswith('.xml') and top.startswith('values'):
            text = open(s, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
            if fixed != text:
                notes.append(f'{s}: rewritten')
            open(d, 'w', encoding='utf-8').write(fixed)
        else:
            shutil.copyfile(s, d)
with open(log, 'a') as out:
    for n in notes:
        out.write(n + '\n')
