#!/usr/bin/env python3
"""The Android steps of the Maven build (plain Maven puts no AAR on a class path).

  main: unpacks the main AARs' classes into target/classes, packages src/main/res and the AARs'
        resources with Debian's aapt into target/app.ap_ (the .ap_ Robolectric loads; its manifest
        patched for the two attributes newer than aapt's API 29 framework), pins the app's ids to
        src/main/java/app/twg/R.java through a generated public.xml, and writes the libraries' R
        classes to target/generated-sources/aapt (R.java stays the app's R).
  test: unpacks the test AARs' classes into target/test-classes and builds the core stand-in
        stubs/native/twg_android.c into target/native/libtwg_android.so.
"""
import glob, io, os, re, shutil, struct, subprocess, sys, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# android:localeConfig (API 33) = 16844379 (android/R$attr.class of android-all 15-robolectric-14663667-2);
# aapt compiles it as the API 29 android:networkSecurityConfig placeholder.
LOCALE_CONFIG, PLACEHOLDER, FOREGROUND_SERVICE_TYPE = 0x0101065B, 0x01010527, 0x01010599


def unpack_classes(kind, out):
    os.makedirs(out, exist_ok=True)
    for aar in sorted(glob.glob(f"{TARGET}/aar/{kind}/*.aar")):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                        jar.extractall(out)


def library_resources():
    """Extracts each main AAR's res/ (with the two aapt v1 fixes); returns its folders and packages."""
    folders, packages = [], []
    for aar in sorted(glob.glob(f"{TARGET}/aar/main/*.aar")):
        out = f"{TARGET}/aar-res/{os.path.basename(aar)[:-4]}"
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if "R.txt" not in names or not z.read("R.txt").strip():
                continue
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            z.extractall(out, [n for n in names if n.startswith("res/")])
        for path in glob.glob(f"{out}/res/values*/*.xml"):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            # aapt2's <id name="x"/> shorthand, and core's API 31 attribute that aapt v1 can't link.
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)
        if os.path.isdir(f"{out}/res"):
            folders.append(f"{out}/res")
            packages.append(package)
    return folders, packages


def r_ids(path):
    """The ids of an R.java (hand-written in decimal, or aapt's in hex), as {(type, name): id}."""
    ids, kind = {}, None
    with open(path, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-f]+|\d+);", line)
            if m:
                ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def defined_resources():
    """The (type, R name) of every resource that src/main/res defines."""
    found = set()
    for path in glob.glob("src/main/res/*/*"):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        if folder != "values":
            found.add((folder, os.path.splitext(os.path.basename(path))[0]))
            continue
        with open(path, encoding="utf-8") as f:
            for kind, name in re.findall(r'<(string|color|bool|style)\s+name="([^"]+)"', f.read()):
                found.add((kind, name.replace(".", "_")))
    return found


def write_public_xml(ids, defined, styles):
    os.makedirs(f"{TARGET}/public-res/values", exist_ok=True)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(ids.items()):
        if (kind, name) in defined:
            real = styles.get(name, name) if kind == "style" else name
            lines.append(f'    <public type="{kind}" name="{real}" id="0x{value:08x}"/>')
    lines.append("</resources>")
    with open(f"{TARGET}/public-res/values/public.xml", "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def patch_manifest(xml):
    """Turns aapt's placeholders in the compiled manifest into android:localeConfig and systemExempted (0x400)."""
    _, header, size, count, styles, flags, start, _ = struct.unpack_from("<HHIIIIII", xml, 8)
    assert styles == 0 and not flags & 0x101, "expected aapt's unsorted UTF-16 string pool without styles"
    strings = []
    for offset in struct.unpack_from(f"<{count}I", xml, 8 + header):
        length = struct.unpack_from("<H", xml, 8 + start + offset)[0]
        assert length < 0x8000
        strings.append(xml[10 + start + offset:10 + start + offset + 2 * length].decode("utf-16le"))
    rest = bytearray(xml[8 + size:])  # the resource map (attribute name string i has id ids[i]), then the nodes
    ids = list(struct.unpack_from(f"<{struct.unpack_from('<I', rest, 4)[0] // 4 - 2}I", rest, 8))
    strings[ids.index(PLACEHOLDER)] = "localeConfig"
    struct.pack_into("<I", rest, 8 + 4 * ids.index(PLACEHOLDER), LOCALE_CONFIG)
    at, patched = 0, False
    while at < len(rest):
        kind, _, chunk = struct.unpack_from("<HHI", rest, at)
        if kind == 0x0102:  # start element: attributes of (ns, name, raw value, size, 0, type, data)
            first, each, n = struct.unpack_from("<HHH", rest, at + 24)
            for a in range(at + 16 + first, at + 16 + first + each * n, each):
                _, name, raw = struct.unpack_from("<III", rest, a)
                if name < len(ids) and ids[name] == FOREGROUND_SERVICE_TYPE:
                    struct.pack_into("<I", rest, a + 16, 0x400)
                    if raw != 0xFFFFFFFF:
                        strings[raw] = "systemExempted"
                    patched = True
        at += chunk
    assert patched, "no android:foregroundServiceType in the compiled manifest"
    data, offsets = b"", []
    for text in strings:
        offsets.append(len(data))
        utf16 = text.encode("utf-16le")
        data += struct.pack("<H", len(utf16) // 2) + utf16 + b"\0\0"
    data += b"\0" * (-len(data) % 4)
    pool = struct.pack(f"<HHIIIIII{count}I", 1, 28, 28 + 4 * count + len(data), count, 0, flags, 28 + 4 * count, 0, *offsets) + data
    return struct.pack("<HHI", 3, 8, 8 + len(pool) + len(rest)) + pool + rest


def replace_in_zip(path, name, data):
    """Rewrites the zip at path with entry name's content replaced, keeping every entry's compression."""
    with zipfile.ZipFile(path) as old, zipfile.ZipFile(path + ".tmp", "w") as new:
        for info in old.infolist():
            new.writestr(info, data if info.filename == name else old.read(info))
    os.replace(path + ".tmp", path)


def main():
    unpack_classes("main", f"{TARGET}/classes")
    folders, packages = library_resources()
    ids = r_ids("src/main/java/app/twg/R.java")
    defined = defined_resources()
    styles = {}
    for path in glob.glob("src/main/res/values*/*.xml"):
        with open(path, encoding="utf-8") as f:
            styles.update({s.replace(".", "_"): s for s in re.findall(r'<style\s+name="([^"]+)"', f.read())})
    write_public_xml(ids, defined, styles)
    gen = f"{TARGET}/generated-sources/aapt"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(f"{TARGET}/manifest", exist_ok=True)
    with open("src/main/AndroidManifest.xml", encoding="utf-8") as f:
        manifest = f.read()
    # The API 29 framework lacks localeConfig and systemExempted: aapt compiles placeholders that patch_manifest fixes.
    assert "android:networkSecurityConfig" not in manifest
    manifest = manifest.replace('android:foregroundServiceType="systemExempted"', 'android:foregroundServiceType="dataSync"')
    manifest = manifest.replace('android:localeConfig="@xml/locales_config"', 'android:networkSecurityConfig="@xml/locales_config"')
    with open(f"{TARGET}/manifest/AndroidManifest.xml", "w", encoding="utf-8") as f:
        f.write(manifest)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", f"{TARGET}/manifest/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res", "-S", f"{TARGET}/public-res"]
    for folder in folders:
        cmd += ["-S", folder]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", f"{TARGET}/app.ap_"]
    subprocess.run(cmd, check=True)
    with zipfile.ZipFile(f"{TARGET}/app.ap_") as z:
        compiled = z.read("AndroidManifest.xml")
    replace_in_zip(f"{TARGET}/app.ap_", "AndroidManifest.xml", patch_manifest(compiled))
    # aapt's app R must agree with R.java on every pinned id; then R.java stays the app's R.
    generated = r_ids(f"{gen}/app/twg/R.java")
    wrong = [key for key in defined if key in ids and generated.get(key) != ids[key]]
    missing = [key for key in defined if key not in ids]
    if wrong or missing:
        sys.exit(f"resource ids differ from R.java: {sorted(wrong)}; not in R.java: {sorted(missing)}")
    os.remove(f"{gen}/app/twg/R.java")
    core = f"{gen}/androidx/core/R.java"
    with open(core, encoding="utf-8") as f:
        text = f.read()
    index = re.search(r"int ColorStateListItem_lStar = (\d+);", text).group(1)
    text = text.replace("int ColorStateListItem_lStar =",
                        f"int ColorStateListItem_android_lStar = {index};\n        public static final int ColorStateListItem_lStar =", 1)
    with open(core, "w", encoding="utf-8") as f:
        f.write(text)


def test():
    unpack_classes("test", f"{TARGET}/test-classes")
    home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    os.makedirs(f"{TARGET}/native", exist_ok=True)
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2", f"-I{home}/include", f"-I{home}/include/linux",
                    "-o", f"{TARGET}/native/libtwg_android.so", "stubs/native/twg_android.c"], check=True)


if __name__ == "__main__":
    {"main": main, "test": test}[sys.argv[1]]()
