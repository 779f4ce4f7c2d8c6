#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the first commit's R.java.

Every resource that src/main/res defines is pinned to its R.java id, so aapt keeps the values
that the code was compiled against. Every id that R.java declares and that the code or a layout
names is declared in ids.xml and pinned. Run it after adding or removing a resource.
"""
import os, re, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
java = os.path.join(top, 'src/main/java')
r_java = open(os.path.join(java, 'com/welrenix/orange/R.java'), encoding='utf-8').read()

declared = {}
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
    for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+);', block.group(2)):
        declared[(block.group(1), name)] = value

defined = set()
for folder in os.listdir(res):
    kind = folder.split('-')[0]
    for f in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, f)
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
            if kind == 'layout':
                text = open(path, encoding='utf-8').read()
                defined.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
        elif f not in ('public.xml', 'ids.xml'):
            text = open(path, encoding='utf-8').read()
            for tag, name in re.findall(r'<(string-array|string|color|dimen|array|integer-array)\s+name="(\w+)"', text):
                defined.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), name))

named = set()
for root, _, files in os.walk(java):
    for f in files:
        if f.endswith('.java') and f != 'R.java':
            named.update(re.findall(r'R\.id\.(\w+)', open(os.path.join(root, f), encoding='utf-8').read()))
ids = sorted(n for (t, n) in declared if t == 'id' and (n in named or ('id', n) in defined))
defined.update(('id', n) for n in ids)

unknown = sorted(k for k in defined if k not in declared)
if unknown:
    sys.exit('not in R.java: %s' % ', '.join('%s/%s' % k for k in unknown))

with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    out.write('</resources>\n')
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by .ci/pin-resources.py: the ids of R.java. -->\n<resources>\n')
    for kind, name in sorted(defined, key=lambda k: declared[k]):
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, declared[(kind, name)]))
    out.write('</resources>\n')
