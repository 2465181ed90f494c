/*
 * Prepares the Android inputs for the compile and test steps by calling the helpers below in a
 * fixed order from main. The static base and work paths are set first, and writeStableIds reads
 * base. The order of the other steps matters. Stripping getUser writes straight into
 * target/classes. Each library adds a compiled resource zip and its manifest package to two shared
 * collections, which feed the aapt2 link call. The stable-ids file has to exist before that link.
 * The app's own R sources are deleted only after aapt2 has generated all R classes into gen.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by Maven (antrun) before compiling: unpacks the AARs that target/android/libs
 * holds (their classes into target/classes, Robolectric's test AARs' into a folder surefire adds),
 * rewrites Caldroid to androidx with jetifier, takes ViewPagerIndicator's two used sources from
 * its apklib, links all resources with Debian's aapt2 into target/resources.ap_ (keeping the ids
 * of the committed R.java files), writes the libraries' R classes and points Robolectric at the
 * linked resources. It also leaves, for the compiler only, the framework's Context and
 * ContextWrapper without their hidden getUser(), which the public SDK doesn't have and which
 * ApplicationEx's static getUser() would clash with; the pom deletes them after compiling.
 */
public class AndroidPrep {
    /**
     * Passed to aapt2 with -I, so framework resources are referenced by id and not copied into the
     * output.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.alrirel.billpaymentreminder";

    /**
     * Assigned once by main before any helper that reads them runs.
     */
    static Path base;
    static Path work;

    /**
     * args[0] is the project directory and args[1] is the jar holding the framework's Context
     * classes; fewer arguments throw ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        work = target.resolve("android");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path testLibraryClasses = work.resolve("test-classes");
        stripHiddenGetUser(Path.of(args[1]), classes);

        Path gen = work.resolve("gen");
        Path compiled = work.resolve("compiled");
        // gen and compiled are rebuilt from scratch each run, but unpacked and jetified are kept,
        // so a file dropped from an archive stays on disk.
        deleteTree(gen);
        deleteTree(compiled);
        Files.createDirectories(gen);
        Files.createDirectories(compiled);

        List<Path> libraryResources = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // list sorts by file name, so libraries are compiled and overlaid in alphabetical order,
        // and a later library's resources override an earlier one's.
        for (Path lib : list(work.resolve("libs"))) {
            String name = lib.getFileName().toString();
            if (name.endsWith(".apklib")) {
                Path dir = unzip(lib, work.resolve("unpacked").resolve(name));
                // The apklib's classes are never unpacked; only two sources are copied, into the
                // same gen tree where aapt2 writes the R classes.
                copyViewPagerIndicator(dir.resolve("src/com/viewpagerindicator"), gen.resolve("com/viewpagerindicator"));
                addLibrary(dir, compiled, libraryResources, packages);
            } else if (name.endsWith(".aar")) {
                if (name.startsWith("caldroid-")) {
                    // lib now points at the rewritten copy, so the unzip and resource steps below
                    // see androidx names.
                    lib = jetify(lib, work.resolve("jetified").resolve(name));
                }
                Path dir = unzip(lib, work.resolve("unpacked").resolve(name));
                unzip(dir.resolve("classes.jar"), classes);
                addLibrary(dir, compiled, libraryResources, packages);
            }
        }
        // Test libraries contribute only classes, with no resources and no R package.
        for (Path lib : list(work.resolve("test-libs"))) {
            Path dir = unzip(lib, work.resolve("unpacked").resolve(lib.getFileName().toString()));
            unzip(dir.resolve("classes.jar"), testLibraryClasses);
        }

        Path appResources = compiled.resolve("app.zip");
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appResources.toString());

        Path stableIds = work.resolve("stable-ids.txt");
        // Must come before the link, which reads this file through --stable-ids.
        writeStableIds(stableIds);

        Path apk = target.resolve("resources.ap_");
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", apk.toString(),
                "-I", FRAMEWORK_RES,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "--auto-add-overlay",
                "--java", gen.toString(),
                "--extra-packages", String.join(":", packages),
                "--stable-ids", stableIds.toString()));
        // Overlays apply in order, so the app's own resources come last and win over a library's
        // (Caldroid, for one, names a string app_name too).
        libraryResources.add(appResources);
        for (Path resources : libraryResources) {
            link.add("-R");
            link.add(resources.toString());
        }
        // run throws IllegalStateException on a non-zero exit, which stops the build here.
        run(link.toArray(new String[0]));

        // The committed R classes stay the app's own.
        Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
        // Only these two R files are removed; the libraries' R classes generated through
        // --extra-packages stay in gen.
        Files.deleteIfExists(gen.resolve("com/alrirel/cards/R.java"));

        // The file is written under test-classes so that it lands on the test classpath at this
        // resource path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + apk + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void stripHiddenGetUser(Path androidAll, Path classes) throws IOException {
        try (ZipFile jar = new ZipFile(androidAll.toFile())) {
            // Each class is read from the jar, rewritten and written to classes, where it takes
            // the place of the framework copy at compile time.
            for (String name : List.of("android/content/Context.class", "android/content/ContextWrapper.class")) {
                // Flags 0 recompute no frames or max sizes; these are unneeded because whole
                // methods are dropped and every other method is copied unchanged.
                ClassWriter writer = new ClassWriter(0);
                try (InputStream in = jar.getInputStream(jar.getEntry(name))) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                        @Override
                        public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
                            // Returning null drops the method. Only the no-argument overload
                            // returning UserHandle matches, so any other getUser stays.
                            if (method.equals("getUser") && descriptor.equals("()Landroid/os/UserHandle;")) {
                                return null;
                            }
                            return super.visitMethod(access, method, descriptor, signature, exceptions);
                        }
                    }, 0);
                }
                Path out = classes.resolve(name);
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }

    /** Compiles a library's res/ and notes its manifest package for its R class. */
    static void addLibrary(Path dir, Path compiled, List<Path> libraryResources, Set<String> packages) throws Exception {
        Path res = dir.resolve("res");
        // A library with no res folder, or one holding only empty folders, adds no zip and no
        // package, so no R class is generated for it.
        if (!Files.isDirectory(res) || isEmptyTree(res)) {
            return;
        }
        // The zip is named after the unpack folder, for example foo.aar becomes foo.aar.zip.
        Path out = compiled.resolve(dir.getFileName() + ".zip");
        run("aapt2", "compile", "--dir", res.toString(), "-o", out.toString());
        libraryResources.add(out);
        String manifest = Files.readString(dir.resolve("AndroidManifest.xml"), StandardCharsets.UTF_8);
        // Only the first package attribute counts. Without one the resources are still linked but
        // get no R class, and the set drops duplicate packages.
        Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (matcher.find()) {
            packages.add(matcher.group(1));
        }
    }

    static Path jetify(Path in, Path out) throws Exception {
        // Once the output exists the input is not processed again; the file has to be deleted to
        // redo the rewrite.
        if (Files.exists(out)) {
            return out;
        }
        Files.createDirectories(out.getParent());
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                .transform2(Collections.singleton(new FileMapping(in.toFile(), out.toFile())), true, false);
        return out;
    }

    /** Only CirclePageIndicator and PageIndicator are used; their imports move to androidx. */
    static void copyViewPagerIndicator(Path src, Path dest) throws IOException {
        Files.createDirectories(dest);
        for (String name : List.of("CirclePageIndicator.java", "PageIndicator.java")) {
            // The order of the replacements matters. The two core.view classes are mapped first,
            // and the general prefix then sends the remaining v4.view classes, such as ViewPager,
            // to androidx.viewpager.widget. If the general prefix ran first, MotionEventCompat
            // would end up in the wrong package.
            String code = Files.readString(src.resolve(name), StandardCharsets.UTF_8)
                    .replace("android.support.v4.view.MotionEventCompat", "androidx.core.view.MotionEventCompat")
                    .replace("android.support.v4.view.ViewConfigurationCompat", "androidx.core.view.ViewConfigurationCompat")
                    .replace("android.support.v4.view.", "androidx.viewpager.widget.");
            Files.writeString(dest.resolve(name), code, StandardCharsets.UTF_8);
        }
    }

    /** One line a resource of the committed R.java files, so aapt2 keeps their ids. */
    static void writeStableIds(Path out) throws IOException {
        // Identical lines from the two R files are written once, in first-seen order.
        Set<String> lines = new LinkedHashSet<>();
        Pattern type = Pattern.compile("public static final class (\\w+)");
        Pattern value = Pattern.compile("public static final int (\\w+)\\s*=\\s*(-?\\d+);");
        for (String file : List.of("src/main/java/com/alrirel/billpaymentreminder/R.java", "src/main/java/com/alrirel/cards/R.java")) {
            // Reset for each file. Constants that appear before any class line are ignored.
            String current = null;
            for (String line : Files.readAllLines(base.resolve(file), StandardCharsets.UTF_8)) {
                Matcher t = type.matcher(line);
                if (t.find()) {
                    current = t.group(1);
                    continue;
                }
                Matcher v = value.matcher(line);
                // styleable is skipped because its int constants are attribute indices, not
                // resource ids.
                if (current != null && !current.equals("styleable") && v.find()) {
                    // R names a style Theme.Foo as Theme_Foo.
                    String name = current.equals("style") ? v.group(1).replace('_', '.') : v.group(1);
                    // Every entry uses the app package, even the ones from the cards R file. For
                    // example, 2131034112 gives 0x7f050000, and a negative value prints as its
                    // 32-bit two's complement.
                    lines.add(APP_PACKAGE + ":" + current + "/" + name + " = 0x"
                            + Integer.toHexString(Integer.parseInt(v.group(2))));
                }
            }
        }
        Files.write(out, lines, StandardCharsets.UTF_8);
    }

    static Path unzip(Path zip, Path dest) throws IOException {
        Files.createDirectories(dest);
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries that land outside dest after normalizing, such as ../x, are skipped.
                Path path = dest.resolve(entry.getName()).normalize();
                if (!path.startsWith(dest)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    try (InputStream in = file.getInputStream(entry)) {
                        // A file extracted again, for example the same class from two AARs, is
                        // overwritten, so the alphabetically later archive wins.
                        Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return dest;
    }

    static void run(String... command) throws Exception {
        // The tool's output goes straight to the build log, and waitFor blocks until the tool
        // exits.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder, such as an absent test-libs, counts as having no libraries.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    static boolean isEmptyTree(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // A tree that holds only directories counts as empty.
            return files.noneMatch(Files::isRegularFile);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when it is deleted.
            for (Path path : files.sorted(Collections.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
