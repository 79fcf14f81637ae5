#!/usr/bin/env python3
"""The Android steps Maven has no plugin for (run by maven-antrun-plugin in generate-sources):
puts each AAR's classes.jar and libs/*.jar on the class paths (target/classes, or target/test-classes
for test-only AARs), makes R.java with Debian's aapt for the app and for every library that reads its
own R, packs the resource package Robolectric loads and writes its test_config.properties."""
import glob, io, os, re, shutil, subprocess, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
T = os.path.abspath('target')


def unpack_classes(aar_dir, out):
    for aar in sorted(glob.glob(f'{aar_dir}/*.aar')):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    zipfile.ZipFile(io.BytesIO(z.read(name))).extractall(out)


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r' android:attr/(\w+):', dump))


def filter_res(src, dst, attrs):
    """aapt 10 reads framework-res of API 29: drop what names a newer framework attribute."""
    known = lambda m: m.group(0) if m.group(1) in attrs else ''
    for root, _, files in os.walk(src):
        for f in files:
            path = os.path.join(root, f)
            out = os.path.join(dst, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copy(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            if os.path.basename(root).startswith('values'):
                text = re.sub(r'<item name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)', known, text, flags=re.S)
                text = re.sub(r'<attr name="android:(\w+)"[^>]*?/>', known, text)
                text = re.sub(r'<id name="(\w+)"\s*/>', r'<item type="id" name="\1"/>', text)
            else:
                text = re.sub(r'\sandroid:(\w+)="[^"]*"', known, text)
            open(out, 'w', encoding='utf-8').write(text)


def main():
    unpack_classes(f'{T}/aars/main', f'{T}/classes')
    unpack_classes(f'{T}/aars/test', f'{T}/test-classes')
    attrs = framework_attrs()
    res_dirs, packages = ['src/main/res'], []
    for aar in sorted(glob.glob(f'{T}/aars/main/*.aar')):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                raw = f'{T}/aar-res/raw/{name}'
                z.extractall(raw, [n for n in names if n.startswith('res/')])
                filter_res(f'{raw}/res', f'{T}/aar-res/{name}', attrs)
                res_dirs.append(f'{T}/aar-res/{name}')
            if 'R.txt' in names and z.read('R.txt').strip():
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    common = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
              '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK]
    for d in res_dirs:
        common += ['-S', d]
    os.makedirs(f'{T}/generated-sources/r', exist_ok=True)
    subprocess.run(common + ['-m', '-J', f'{T}/generated-sources/r', '--extra-packages', ':'.join(packages)], check=True)
    subprocess.run(common + ['-A', 'src/main/assets', '-F', f'{T}/resources.ap_'], check=True)
    config = f'{T}/test-classes/com/android/tools'
    os.makedirs(config, exist_ok=True)
    with open(f'{config}/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={T}/resources.ap_\n'
                f'android_merged_assets={os.path.abspath("src/main/assets")}\n'
                'android_custom_package=com.calbevio.store\n')


if __name__ == '__main__':
    main()
