#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to <target>/aars: classes.jar and libs/*.jar go
into <target>/classes, res/ and AndroidManifest.xml into <target>/aar-res/<name>/ for aapt. Debian's aapt
(Android 10) rejects a few constructs of newer library resources; those are rewritten as it accepts them."""
import os, re, shutil, sys, zipfile, io

target = sys.argv[1]
aars, classes, res_out = os.path.join(target, 'aars'), os.path.join(target, 'classes'), os.path.join(target, 'aar-res')
for d in (classes, res_out):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

def unjar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith('/') or n.startswith('META-INF/') and not (n.startswith('META-INF/services/') or n.endswith('.kotlin_module')):
                continue
            path = os.path.join(classes, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(n))

def patch(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    return re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)

for aar in sorted(os.listdir(aars)):
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(aars, aar)) as z:
        for n in z.namelist():
            if n == 'classes.jar' or n.startswith('libs/') and n.endswith('.jar'):
                unjar(z.read(n))
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res:
            continue
        out = os.path.join(res_out, name)
        for n in res + ['AndroidManifest.xml']:
            if re.match(r'res/[a-z]+-.*v(3[0-9]|2[6-9])(-|/)', n):
                continue
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if n.startswith('res/values') and n.endswith('.xml'):
                data = patch(data.decode('utf-8')).encode('utf-8')
            with open(path, 'wb') as f:
                f.write(data)
