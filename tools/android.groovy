// Runs in generate-sources (gmavenplus "execute", which resolves test-scope dependencies first).
// 1. every resolved <type>aar</type> artifact: unzip once to target/android/aars, then point the Maven
//    artifact at its classes.jar and give it an artifact handler with addedToClasspath=true, so kotlinc,
//    javac and surefire all see it like a jar (libs/*.jar inside an AAR are folded into that jar)
// 2. aapt (v1, Debian) over app res + all AAR res: R.java for the app package and every AAR package
//    that has resources (non-test ones into generated-sources, test-only ones into generated-test-sources),
//    plus target/android/resources.ap_
// 3. Robolectric: com/android/tools/test_config.properties and robolectric-deps.properties in test-classes
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def p = project.properties
def target = new File(project.build.directory)
def androidDir = new File(target, 'android')
def aarRoot = new File(androidDir, 'aars')

def classpathAar = new DefaultArtifactHandler('aar')
classpathAar.extension = 'aar'
classpathAar.language = 'java'
classpathAar.addedToClasspath = true

// Make AGP/aapt2-era AAR resources digestible for aapt 1 (Debian aapt 10, linked against API 29 framework-res):
//  - <id name="x"/> is aapt2-only syntax -> <item type="id" name="x"/>
//  - anything that names an android: attr/resource missing from framework-res.apk (API 30+: android:lStar,
//    android:clipToOutline, @android:color/system_accent1_600, ...) is dropped; in -vNN qualified
//    directories the whole file/value is dropped so the unqualified fallback is used.
def fw = [] as Set
['aapt', 'dump', 'resources', p['android.frameworkRes']].execute().inputStream.eachLine { l ->
    def m = l =~ /spec resource 0x\w+ android:(\w+)\/([^:\s]+):/
    if (m.find()) fw << "${m.group(1)}/${m.group(2)}".toString()
}
def known = { String type, String name -> fw.contains("${type}/${name}".toString()) }
def refOk = { String v ->    // value like @android:color/x or ?android:attr/x (or anything else: ok)
    def m = v.trim() =~ /^[@?]android:(\w+)\/(\S+)$/
    !m.find() || known(m.group(1), m.group(2))
}
def sanitize = { File resDir ->
    resDir.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.text
        def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        if (f.parentFile.name.startsWith('values')) {
            u = u.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, a -> known('attr', a) ? all : '' }
                 .replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, a -> known('attr', a) ? all : '' }
                 .replaceAll(/(?s)<(\w+) name="[^"]+"[^>]*>([^<]*)<\/\1>/) { all, tag, v -> refOk(v) ? all : '' }
        } else {
            def bad = (u =~ /(?:[@?]android:\w+\/[\w.]+)/).collect { it }.findAll { !refOk(it) } +
                      (u =~ /android:(\w+)="/).collect { it[1] }.findAll { !known('attr', it) }
            if (bad && f.parentFile.name =~ /-v\d+/) { f.delete(); return }
            u = u.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, a -> known('attr', a) ? all : '' }
        }
        if (u != t) f.text = u
    }
}

def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dir, '.done')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name); out.parentFile.mkdirs()
                out.withOutputStream { it << z.getInputStream(e) }
            }
        }
        def extraJars = (new File(dir, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }
        if (extraJars) {   // classes.jar + libs/*.jar -> classes-all.jar
            def seen = [] as Set
            new ZipOutputStream(new File(dir, 'classes-all.jar').newOutputStream()).withCloseable { zos ->
                ([new File(dir, 'classes.jar')] + extraJars).findAll { it.exists() }.each { j ->
                    new ZipFile(j).withCloseable { z ->
                        z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                            zos.putNextEntry(new ZipEntry(e.name)); zos << z.getInputStream(e); zos.closeEntry()
                        }
                    }
                }
            }
        }
        if (new File(dir, 'res').isDirectory()) sanitize(new File(dir, 'res'))
        stamp.text = a.toString()
    }
    def jar = [new File(dir, 'classes-all.jar'), new File(dir, 'classes.jar')].find { it.exists() }
    if (jar) {
        a.file = jar
        a.artifactHandler = classpathAar
    }
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def rTxt = new File(dir, 'R.txt')
    libs << [pkg: pkg, res: new File(dir, 'res'), rTxt: rTxt, hasR: rTxt.exists() && rTxt.length() > 0, test: a.scope == 'test']
}

// ---- aapt ------------------------------------------------------------------------------------------
def manifest = new File(p['android.manifest'])
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
def rOut = new File(target, 'generated-sources/r')
def rTestOut = new File(target, 'generated-test-sources/r')
def apk = new File(androidDir, 'resources.ap_')
// Robolectric reads the *compiled* manifest inside resources.ap_ (PackageManager) and the text one we point it at;
// both get the app manifest + what androidx.compose.ui:ui-test-manifest would merge in (for createComposeRule())
def testManifest = new File(androidDir, 'AndroidManifest.xml')
testManifest.text = manifest.text.replaceFirst(/<\/application>/,
        '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>')
[rOut, rTestOut].each { it.deleteDir(); it.mkdirs() }
def extraPkgs = libs.findAll { it.hasR && it.pkg != appPkg }*.pkg.unique()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', testManifest.path, '-I', p['android.frameworkRes'],
           '-J', rOut.path, '-F', apk.path, '-S', p['android.res']]
libs.findAll { it.res.isDirectory() }.each { cmd += ['-S', it.res.path] }
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) {
    log.error(output)
    throw new RuntimeException("aapt failed (exit ${proc.exitValue()}): ${cmd.join(' ')}")
}
// the app's R stands in src/main/java as the original build made it; res/values/public.xml keeps its ids
new File(rOut, appPkg.replace('.', '/') + '/R.java').delete()
// R classes of test-only AARs (androidx.test.*) go to the test source root
def mainPkgs = libs.findAll { !it.test }*.pkg as Set
libs.findAll { it.test && !(it.pkg in mainPkgs) && it.pkg in extraPkgs }*.pkg.unique().each { pkg ->
    def rel = pkg.replace('.', '/') + '/R.java'
    def dst = new File(rTestOut, rel); dst.parentFile.mkdirs()
    new File(rOut, rel).renameTo(dst)
}
// symbols a library expects (its R.txt) but that were stripped above: alias styleable X_android_Y to X_Y
// (e.g. androidx.core ColorStateListItem_android_lStar -> ColorStateListItem_lStar), warn about the rest
libs.findAll { it.hasR }.each { lib ->
    def rel = lib.pkg.replace('.', '/') + '/R.java'
    def rFile = [new File(rOut, rel), new File(rTestOut, rel)].find { it.exists() }
    def src = rFile.text
    def aliases = [], missing = []
    def fields = [:].withDefault { [:] }     // type -> field name -> value
    def cls = null
    src.eachLine { l ->
        def c = l =~ /public static final class (\w+) \{/
        if (c.find()) { cls = c.group(1); return }
        def f = l =~ /public static final int(?:\[\])? (\w+)\s*=\s*([^;]*)/
        if (f.find()) fields[cls][f.group(1)] = f.group(2)
    }
    lib.rTxt.eachLine { line ->
        def (kind, type, name) = line.tokenize(' ')
        if (fields[type].containsKey(name)) return
        def m = name =~ /^(\w+)_android_(\w+)$/
        def same = m.find() ? fields['styleable']["${m.group(1)}_${m.group(2)}".toString()] : null
        if (type == 'styleable' && same?.isInteger()) {
            aliases << "        public static final int ${name} = ${same};"
        } else missing << "${type}.${name}"
    }
    if (missing) log.warn("android.groovy: ${lib.pkg}: ${missing.size()} R.txt symbol(s) without a resource: ${missing.take(5).join(', ')}")
    if (aliases) rFile.text = src.replaceFirst(/public static final class styleable \{\n/) { it + aliases.join('\n') + '\n' }
}
project.addCompileSourceRoot(rOut.path)
project.addTestCompileSourceRoot(rTestOut.path)
log.info("android.groovy: ${libs.size()} AARs, R for ${appPkg} + ${extraPkgs.size()} library packages, ${apk.name} ${apk.length() >> 10} KiB")

// ---- Robolectric -----------------------------------------------------------------------------------
def testOut = new File(project.build.testOutputDirectory)
def cfg = new File(testOut, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def tc = new Properties()
tc['android_merged_manifest'] = testManifest.absolutePath
tc['android_resource_apk'] = apk.absolutePath
tc['android_custom_package'] = appPkg
cfg.withWriter { tc.store(it, 'generated by tools/android.groovy') }
// android-all comes from Maven (provided scope) -> tell Robolectric where it is; it then never downloads
def deps = new Properties()
project.artifacts.findAll { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }.each {
    deps["${it.groupId}:${it.artifactId}:${it.version}".toString()] = it.file.absolutePath
}
new File(testOut, 'robolectric-deps.properties').withWriter { deps.store(it, 'generated by tools/android.groovy') }
