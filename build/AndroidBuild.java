// The project's Android build step, run by Maven (antrun) before the Kotlin compile:
// puts the classes of every AAR on the class path, makes the R classes and resources.ap_ with
// Debian's aapt, and writes Robolectric's test_config.properties.
// Usage: java build/AndroidBuild.java <main class path> <test class path> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * TARGET is resolved against the working directory, so the script must be started from the
     * project root; the "src/main/..." paths below are relative to the same directory.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * Each AAR gets its own folder here, named after its file without ".aar", e.g. foo-1.0.aar
     * unpacks its res/ and manifest into target/aar/foo-1.0.
     */
    static final Path LIBS = TARGET.resolve("aar");

    public static void main(String[] args) throws Exception {
        // Only class path entries ending in ".aar" are kept; plain jars are already usable by the
        // compiler and are ignored here.
        List<Path> mainAars = aars(args[0]), testAars = aars(args[1]);
        String stampText = args[0] + "\n" + args[1];
        Path stamp = TARGET.resolve("aar.stamp");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Unpacking is skipped only when the stamp holds exactly both class paths from the last
        // run; any change to either one unpacks every AAR again. Manifests and res folders are
        // still read from target/aar on every run.
        boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(stampText);
        for (Path aar : concat(mainAars, testAars)) {
            // An AAR on the main class path sends its classes to target/classes even if it is also
            // on the test path; only test-only AARs go to target/test-classes.
            Path out = mainAars.contains(aar) ? TARGET.resolve("classes") : TARGET.resolve("test-classes");
            Path lib = LIBS.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            if (!fresh) unpack(aar, out, lib);
            Path manifest = lib.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Takes the first package="..." attribute in the manifest; a manifest without one
                // adds no package, and a repeated package is added once, so --extra-packages names
                // each package a single time.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
            if (Files.isDirectory(lib.resolve("res"))) resDirs.add(lib.resolve("res"));
        }
        Files.createDirectories(TARGET);
        // The stamp is written only after every unpack returned, so a run that throws part way
        // leaves the old stamp, and a changed class path is unpacked again next time.
        Files.writeString(stamp, stampText);
        // aapt and the test config run on every build, fresh or not.
        aapt(args[2], resDirs, packages);
        writeTestConfig();
    }

    static List<Path> aars(String classPath) {
        // Splits on the platform separator (":" on Unix, ";" on Windows), e.g. "a.jar:b.aar" gives
        // [b.aar].
        return Arrays.stream(classPath.split(File.pathSeparator))
                .filter(p -> p.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
    }

    static <T> List<T> concat(List<T> a, List<T> b) {
        List<T> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** Copies classes.jar and libs/*.jar into {@code classes}, res/ and the manifest into {@code lib}. */
    static void unpack(Path aar, Path classes, Path lib) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/, at any depth, are expanded into the class
                // output; assets and any other entries are not copied.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                } else if (name.startsWith("res/") || name.equals("AndroidManifest.xml")) {
                    Path dest = lib.resolve(name);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        byte[] data = in.readAllBytes();
                        // Only XML files are decoded as UTF-8 and rewritten; images and other
                        // resources are copied byte for byte.
                        if (name.endsWith(".xml")) data = fixXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(dest, data);
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // The jar manifest and signature files are skipped because all jars share one output
            // directory, where each jar's copies would overwrite the previous jar's.
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            Path dest = out.resolve(name);
            Files.createDirectories(dest.getParent());
            // Copies only the current entry's bytes from the stream; a class present in two jars
            // ends up as the copy from the later one.
            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Two forms that Debian's aapt (API 29) cannot read. */
    static String fixXml(String xml) {
        // Plain text replacement, so only these exact spellings change, e.g. <id name="x"/>
        // becomes <item type="id" name="x"/>.
        return xml.replace("<id name=", "<item type=\"id\" name=")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
    }

    static void aapt(String framework, List<Path> resDirs, List<String> packages) throws Exception {
        Path rDir = TARGET.resolve("generated-sources/r");
        // The R sources are cleared on each run so R classes of packages no longer listed are not
        // compiled again below.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // The API 29 aapt does not know the API 34 service type specialUse: it reads a copy without it.
        Path manifest = TARGET.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(manifest.getParent());
        // Only the exact text "specialUse|" is removed; the project's own manifest stays
        // untouched.
        Files.writeString(manifest, Files.readString(Paths.get("src/main/AndroidManifest.xml")).replace("specialUse|", ""));
        // -m with -J writes one R.java per package, -F writes the packaged resources, -I links
        // against the framework resources, and --auto-add-overlay lets later -S folders add
        // resources the app's own res does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-J", rDir.toString(),
                "-F", TARGET.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        run(cmd);
        // The generated R classes are compiled straight into target/classes so the Kotlin compile
        // that follows finds them.
        List<String> javac = new ArrayList<>(List.of("javac", "-nowarn", "--release", "17", "-d", TARGET.resolve("classes").toString()));
        try (Stream<Path> files = Files.walk(rDir)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        run(javac);
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt and javac output to the build's console; a non-zero exit stops the
        // build with the tool and its first argument, e.g. "failed: aapt package".
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order lists children before their parents, e.g. r/a/R.java before r/a, so
            // each directory is empty by the time it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void writeTestConfig() throws IOException {
        // Placed in test-classes so it is on the test class path as the resource
        // com/android/tools/test_config.properties.
        Path dir = TARGET.resolve("test-classes/com/android/tools");
        Files.createDirectories(dir);
        // Absolute paths keep the config valid whatever directory the tests run from.
        Path base = Paths.get("").toAbsolutePath();
        Files.writeString(dir.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=www.sbstechnologies.sbscrm\n");
    }
}
