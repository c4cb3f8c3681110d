#!/usr/bin/env python3
"""Android build step for Maven (generate-sources): what the Android Gradle plugin would do, with Debian's aapt.

1. Each AAR that Maven copied to target/aars, unpacked beside it: classes.jar and libs/*.jar go into target/classes.
2. Each AAR's res is copied to target/aar-res, mended for this older aapt (see GUIDE, "Build facts").
3. aapt links the app's res with the libraries' res into the resource table target/resources.ap_ that Robolectric
   reads (test_config.properties) and its symbols target/R.txt; from them an R.java for the app and for each library
   (the names of its own R.txt) goes into target/generated-sources/r.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
AARS, RES, GEN = os.path.join(T, "aars"), os.path.join(T, "aar-res"), os.path.join(T, "generated-sources", "r")
APP = os.path.join(ROOT, "src", "main")
MANIFEST = os.path.join(APP, "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Two libraries declare media attrs in other formats; the program's player is media3, so exoplayer2's res stays out.
SKIP_RES = ("exoplayer-ui",)


def extract_classes(aar):
    jars = [os.path.join(aar, "classes.jar")]
    libs = os.path.join(aar, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if not n.endswith("/") and not re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n):
                        z.extract(n, os.path.join(T, "classes"))


def package_of(aar):
    with open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def read_macros(res):
    macros = {}
    for d in os.listdir(res):
        if d.startswith("values"):
            for fn in os.listdir(os.path.join(res, d)):
                text = open(os.path.join(res, d, fn), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2)
    return macros


def mend(text, layout, macros):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr (format="[^"]*" )?name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    if layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def dedupe_attrs(text):
    # constraintlayout repeats android:translation* attrs inside one styleable
    def one(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr name="(android:[^"]+)"\s*/>', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", one, text, flags=re.S)


def copy_res(name, src):
    dst = os.path.join(RES, name)
    os.makedirs(dst, exist_ok=True)
    macros = read_macros(src)
    for d in sorted(os.listdir(src)):
        q = re.search(r"-v(\d+)(-|$)", d)
        if q and int(q.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for fn in os.listdir(os.path.join(src, d)):
            s, t = os.path.join(src, d, fn), os.path.join(dst, d, fn)
            if fn.endswith(".xml"):
                text = mend(open(s, encoding="utf-8").read(), d.startswith("layout"), macros)
                if d.startswith("values"):
                    text = dedupe_attrs(text)
                open(t, "w", encoding="utf-8").write(text)
            else:
                shutil.copyfile(s, t)
    return dst


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        symbols[(rtype, name)] = (kind, value)
    return symbols


def write_r(package, names, merged):
    """R for one package: the names its own R.txt lists, with the ids of the linked table (as AGP does)."""
    types = {}
    for (rtype, name) in sorted(names):
        got = merged.get((rtype, name))
        if got is None and name == "ColorStateListItem_android_lStar":
            got = merged.get((rtype, "ColorStateListItem_lStar"))  # android:lStar (API 31) left the styleable
        if got is None:
            continue
        kind, value = got
        types.setdefault(rtype, []).append("        public static final %s %s = %s;" % (kind, name, value))
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype, fields in types.items():
        out += ["    public static final class %s {" % rtype] + fields + ["    }"]
    d = os.path.join(GEN, *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(out + ["}", ""]))


def main():
    if os.path.exists(RES):
        shutil.rmtree(RES)
    os.makedirs(GEN, exist_ok=True)
    res_dirs, packages = [], []
    for fn in sorted(os.listdir(AARS)):
        if not fn.endswith(".aar"):
            continue
        name, aar = fn[:-4], os.path.join(AARS, fn[:-4])
        if not os.path.isdir(aar):
            with zipfile.ZipFile(os.path.join(AARS, fn)) as z:
                z.extractall(aar)
            extract_classes(aar)
        if os.path.isdir(os.path.join(aar, "res")) and not name.startswith(SKIP_RES):
            res_dirs.append(copy_res(name, os.path.join(aar, "res")))
        if os.path.isfile(os.path.join(aar, "R.txt")) and os.path.getsize(os.path.join(aar, "R.txt")):
            packages.append((package_of(aar), os.path.join(aar, "R.txt")))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", os.path.join(T, "aapt-r"), "--output-text-symbols",
           T, "-M", MANIFEST, "-I", FRAMEWORK, "-S", os.path.join(APP, "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    os.makedirs(os.path.join(T, "aapt-r"), exist_ok=True)
    r = subprocess.run(cmd + ["-F", os.path.join(T, "resources.ap_")])
    if r.returncode:
        sys.exit(r.returncode)
    merged = read_symbols(os.path.join(T, "R.txt"))
    shutil.rmtree(GEN)
    write_r("com.zenrorio.lfm", merged, merged)
    by_package = {}
    for package, rtxt in packages:
        by_package.setdefault(package, {}).update(read_symbols(rtxt))
    for package, names in by_package.items():
        write_r(package, names, merged)
    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zenrorio.lfm\n"
                % (os.path.join(T, "resources.ap_"), MANIFEST))


if __name__ == "__main__":
    main()
