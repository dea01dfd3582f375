#!/usr/bin/env python3
"""Android build step for Maven: puts the AARs' classes on the class path and builds R and the resource APK.

usage: android_res.py TARGET_DIR FRAMEWORK_RES_APK

- TARGET/aars/main/*.aar: classes.jar and libs/*.jar go into TARGET/classes, res/ into a copy that aapt v1 can read.
- TARGET/aars/test/*.aar: classes go into TARGET/test-classes.
- aapt writes R.java for the app and each library into TARGET/generated-sources/r and TARGET/resources.apk.
- TARGET/test-classes/com/android/tools/test_config.properties points Robolectric at the manifest and the APK.
"""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_res = os.path.join(base, 'src/main/res')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
res_root = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources/r')
apk = os.path.join(target, 'resources.apk')


def unpack_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('/') or (name.startswith('META-INF/') and not name.endswith('.kotlin_module')):
                continue
            z.extract(name, dest)


def unpack_aar(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                tmp = os.path.join(target, 'aar-jars', os.path.basename(aar) + '-' + name.replace('/', '_'))
                os.makedirs(os.path.dirname(tmp), exist_ok=True)
                with open(tmp, 'wb') as f:
                    f.write(z.read(name))
                unpack_classes(tmp, dest)


def version_too_new(folder):
    m = re.search(r'-v(\d+)', folder)
    return m is not None and int(m.group(1)) > 29


def fix_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')

    def styleable(m):
        seen, out = set(), []
        for line in re.split(r'(?<=>)', m.group(0)):
            a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
            if a:
                if a.group(1) in seen and line.strip().endswith('/>'):
                    continue
                seen.add(a.group(1))
                if a.group(1).startswith('android:'):
                    line = re.sub(r'\s+format="[^"]*"', '', line)
            out.append(line)
        return ''.join(out)
    text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def copy_res(src, dest):
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith('values'):
            for f in os.listdir(os.path.join(src, folder)):
                text = open(os.path.join(src, folder, f), encoding='utf-8').read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for folder in os.listdir(src):
        if version_too_new(folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith('.xml'):
                shutil.copy(path, os.path.join(dest, folder, f))
                continue
            text = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                text = fix_values(text, macros)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            open(os.path.join(dest, folder, f), 'w', encoding='utf-8').write(text)


def main():
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    res_dirs, packages = [], []
    main_aars = os.path.join(target, 'aars/main')
    for aar in sorted(os.listdir(main_aars)):
        path = os.path.join(main_aars, aar)
        unpack_aar(path, classes)
        with zipfile.ZipFile(path) as z:
            names = z.namelist()
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8')).group(1)
            if not any(n.startswith('res/') and not n.endswith('/') for n in names):
                continue
            raw = os.path.join(res_root, 'raw', aar)
            for n in names:
                if n.startswith('res/') and not n.endswith('/'):
                    z.extract(n, raw)
        fixed = os.path.join(res_root, 'fixed', aar)
        copy_res(os.path.join(raw, 'res'), fixed)
        res_dirs.append(fixed)
        packages.append(package)
    test_aars = os.path.join(target, 'aars/test')
    if os.path.isdir(test_aars):
        for aar in sorted(os.listdir(test_aars)):
            unpack_aar(os.path.join(test_aars, aar), test_classes)

    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', framework,
           '-J', gen, '-F', apk, '-S', app_res]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)

    config = os.path.join(test_classes, 'com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=es.weldetix.pulsarphone\n'
                % (os.path.abspath(manifest), os.path.abspath(apk)))


main()
