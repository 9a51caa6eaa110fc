#!/usr/bin/env python3
"""Build step run by pom.xml (generate-sources), before the compilers:
1. links src/main/res with the AARs' resources (android-deps/target/aar-res) by Debian's aapt against
   framework-res.apk into target/resources.ap_, the APK that Robolectric loads, and writes R: the app's
   R in full (nested classes left open) and, for every other R package the code or a library uses, a thin
   R whose nested classes extend the app's;
2. mirrors src/main/java and stubs/ into target/staged-src, leaving out the files named in staging.txt;
3. writes com/android/tools/test_config.properties, which tells Robolectric where the manifest and APK are."""
import os, re, shutil, subprocess, sys, xml.etree.ElementTree as ET

top, target = sys.argv[1], os.path.join(sys.argv[1], 'target')
aar_res = os.path.join(top, 'android-deps', 'target', 'aar-res')
manifest = os.path.join(top, 'src', 'main', 'AndroidManifest.xml')
own_packages = ['com.pelmelin.core', 'com.pelmelin.nfc', 'com.wellenix.mjcs', 'com.wellenix.cameracontroller',
                'com.wellenix.idfb.liveness']
ANDROID = '{http://schemas.android.com/apk/res/android}'

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
app = ET.parse(manifest).getroot().get('package')
libs = sorted(os.listdir(aar_res))
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
       '-S', os.path.join(top, 'src', 'main', 'res')]
for lib in libs:
    cmd += ['-S', os.path.join(aar_res, lib, 'res')]
assets = os.path.join(top, 'src', 'main', 'assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen,
        '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)

r_path = os.path.join(gen, *app.split('.'), 'R.java')
r = open(r_path).read()
r = r.replace('public final class R {', 'public class R {').replace('public static final class ', 'public static class ')
open(r_path, 'w').write(r)
kinds = re.findall(r'public static class (\w+) \{', r)
packages = set(own_packages)
for lib in libs:
    packages.add(ET.parse(os.path.join(aar_res, lib, 'AndroidManifest.xml')).getroot().get('package'))
packages.discard(app)
for package in sorted(packages):
    path = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for kind in kinds:
            f.write('    public static final class %s extends %s.R.%s {}\n' % (kind, app, kind))
        f.write('}\n')

staged = os.path.join(target, 'staged-src')
shutil.rmtree(staged, ignore_errors=True)
staging = set()
for line in open(os.path.join(top, 'staging.txt')):
    line = line.split('#')[0].strip()
    if line:
        staging.add(line)
for root in ('src/main/java', 'stubs'):
    for d, _, files in os.walk(os.path.join(top, root)):
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), top)
            if rel in staging or not name.endswith(('.kt', '.java')):
                continue
            dest = os.path.join(staged, os.path.relpath(rel, root))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(os.path.join(top, rel), dest)

config = os.path.join(target, 'generated-test-resources', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
            % (manifest, os.path.join(target, 'resources.ap_'), app))
