// Data binding "pre-compile" step for a Maven build without AGP.
// Runs the real androidx.databinding:databinding-compiler-common API:
//   1. LayoutXmlProcessor: strips <layout>/<data>/@{...} from res/layout*/ XML (output is plain
//      Android XML that aapt accepts) and records layout-info XML files for the annotation processor.
//   2. BaseDataBinder: generates the abstract binding classes (e.g. ActivityMainBinding.java) and the
//      binding class log that the annotation processor (databinding-compiler) reads.
// Launched as a Java single-file program: java -cp <compiler-common classpath> DataBindingPrep.java ...
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.util.RelativizableFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class DataBindingPrep {
    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String s : a) { int i = s.indexOf('='); o.put(s.substring(0, i), s.substring(i + 1)); }
        String pkg = req(o, "package");
        File resIn = new File(req(o, "resIn"));            // src/main/res
        File resOut = new File(req(o, "resOut"));          // stripped copy of res, given to aapt
        File layoutInfo = new File(req(o, "layoutInfo"));  // -> android.databinding.layoutInfoDir
        File baseSrc = new File(req(o, "baseSrc"));        // generated base binding classes (Java)
        File classLog = new File(req(o, "classLog"));      // -> android.databinding.classLogDir
        File work = new File(req(o, "work"));
        List<File> depClassLogs = new ArrayList<>();       // data-binding-base-class-log/ of AARs
        if (o.containsKey("depClassLogs") && !o.get("depClassLogs").isEmpty())
            for (String p : o.get("depClassLogs").split(File.pathSeparator)) depClassLogs.add(new File(p));
        boolean viewBinding = Boolean.parseBoolean(o.getOrDefault("viewBinding", "false"));

        for (File d : new File[]{resOut, layoutInfo, baseSrc, classLog, work}) { deleteTree(d.toPath()); d.mkdirs(); }

        // 1. strip layouts + collect layout info
        DataBindingBuilder builder = new DataBindingBuilder();
        LayoutXmlProcessor proc = new LayoutXmlProcessor(pkg, builder.createJavaFileWriter(layoutInfo),
                f -> f, /* useAndroidX */ true);
        int stripped = 0, copied = 0;
        try (Stream<Path> s = Files.walk(resIn.toPath())) {
            for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                Path rel = resIn.toPath().relativize(p);
                File out = resOut.toPath().resolve(rel).toFile();
                out.getParentFile().mkdirs();
                boolean isLayout = rel.getNameCount() == 2 && rel.getName(0).toString().startsWith("layout")
                        && p.toString().endsWith(".xml");
                if (isLayout && proc.processSingleFile(RelativizableFile.fromAbsoluteFile(p.toFile(), null),
                        out, viewBinding, /* dataBinding */ true)) {
                    stripped++;
                } else {
                    Files.copy(p, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    copied++;
                }
            }
        }
        proc.writeLayoutInfoFiles(layoutInfo);

        // 2. base binding classes
        List<File> infoFiles;
        try (Stream<Path> s = Files.walk(layoutInfo.toPath())) {
            infoFiles = s.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
        }
        File v1 = new File(work, "v1-artifacts"); v1.mkdirs();
        File log = new File(work, "log"); log.mkdirs();
        LayoutInfoInput.Args args = new LayoutInfoInput.Args(
                infoFiles, Collections.emptyList(), layoutInfo, depClassLogs,
                classLog, log, pkg, /* incremental */ false, v1,
                /* useAndroidX */ true, viewBinding, /* enableDataBinding */ true);
        new BaseDataBinder(new LayoutInfoInput(args), null).generateAll(builder.createJavaFileWriter(baseSrc));
        System.out.println("[databinding-prep] layouts stripped=" + stripped + ", other res copied=" + copied
                + ", layout-info files=" + infoFiles.size() + ", base classes in " + baseSrc);
    }

    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null) throw new IllegalArgumentException("missing " + k + "=...");
        return v;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
