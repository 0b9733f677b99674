// Prepares the Android side of the Maven build (run by gmavenplus before kapt and kotlinc):
// fetches the libraries of build/android-dependencies.txt, unpacks their AARs, packages the
// resources with Debian's aapt under the ids that R.java and player/R.java give, writes the R
// classes the libraries read at run time, and hands the class paths on as Maven properties.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

import groovy.xml.XmlSlurper

import java.util.zip.ZipFile

def base = project.basedir
def out = new File(project.build.directory, 'android')
def system = session.container.lookup(RepositorySystem)

def resolve = { String g, String a, String v, String type ->
    def request = new ArtifactRequest(new DefaultArtifact(g, a, type, v), project.remoteProjectRepositories, null)
    system.resolveArtifact(session.repositorySession, request).artifact.file
}

def unzip = { File zip, File dir ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def f = new File(dir, e.name)
        if (e.directory) { f.mkdirs(); return }
        f.parentFile.mkdirs()
        f.withOutputStream { os -> os << zf.getInputStream(e) }
    }
    zf.close()
}

// 1. Libraries: jars as they are, AARs unpacked for classes.jar, libs/*.jar, res/ and the package name
def mainJars = [], testJars = [], libRes = [], libPackages = []
new File(base, 'build/android-dependencies.txt').eachLine { line ->
    line = line.trim()
    if (!line || line.startsWith('#')) return
    def parts = line.split(/\s+/)
    def (g, a, v, type) = parts[0].split(':') as List
    def jars = parts.length > 1 && parts[1] == 'test' ? testJars : mainJars
    def file = resolve(g, a, v, type)
    if (type != 'aar') { jars << file; return }
    def dir = new File(out, "aar/$a-$v")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(file, dir)
    if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << it }
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0 && parts.length == 1) {
        libRes << res
        if (!(pkg in libPackages)) libPackages << pkg
    }
}

// 2. Library resources in the form aapt v1 reads: <id name> as <item type="id">, attrs newer than
// the framework-res here (API 29) as local attrs
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def frameworkAttrs = new File(out, 'framework-attrs.txt')
if (!frameworkAttrs.exists()) {
    out.mkdirs()
    def dump = ['aapt', 'dump', 'resources', frameworkRes].execute().text
    frameworkAttrs.text = (dump =~ /spec resource 0x0101\w+ android:attr\/(\w+)/).collect { it[1] }.join('\n')
}
def knownAttrs = frameworkAttrs.readLines() as Set
def libResOut = []
libRes.each { File res ->
    def dest = new File(out, "lib-res/${res.parentFile.name}")
    libResOut << dest
    if (dest.exists()) return
    res.eachFileRecurse { File f ->
        if (f.directory) return
        def target = new File(dest, res.toPath().relativize(f.toPath()).toString())
        target.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) {
            def text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            text = text.replaceAll(/(<attr name=")android:(\w+)("\s*\/>)/) { all, head, name, tail ->
                if (name in knownAttrs) return all
                text.contains("name=\"$name\"") ? '' : head + name + '" format="reference|color|float|string|integer|boolean|dimension' + tail
            }
            text = text.replaceAll(/<item name="android:(\w+)">[^<]*<\/item>/) { all, name -> name in knownAttrs ? all : '' }
            target.text = text
        } else {
            target.bytes = f.bytes
        }
    }
}

// 3. Public ids from R.java for each resource that res/ holds
def appRes = new File(base, 'src/main/res')
def present = [:].withDefault { [:] }   // type -> (R field name -> resource name)
appRes.eachDir { dir ->
    def type = dir.name.split('-')[0]
    if (type == 'values') {
        dir.eachFileMatch(~/.*\.xml/) { f ->
            new XmlSlurper().parse(f).children().each { node ->
                def t = node.name() == 'item' ? node.@type.text() : node.name()
                t = [('string-array'): 'array', ('integer-array'): 'array'].get(t, t)
                def name = node.@name.text()
                present[t][name.replace('.', '_')] = name
            }
        }
    } else {
        dir.eachFile { f -> def name = f.name.replaceAll(/(\.9)?\.[^.]+$/, ''); present[type][name] = name }
    }
}
def publicXml = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
def appIds = [:]
['src/main/java/com/bririro/app/R.java', 'src/main/java/com/bririro/player/R.java'].each { path ->
    def type = null
    new File(base, path).eachLine { line ->
        def cls = line =~ /static final class (\w+)/
        if (cls) { type = cls[0][1]; return }
        def field = line =~ /public static int (\w+) = (\d+);/
        if (!field || !present[type].containsKey(field[0][1])) return
        def name = present[type][field[0][1]]
        appIds["$type/${field[0][1]}"] = field[0][2] as long
        publicXml << "  <public type=\"$type\" name=\"$name\" id=\"0x${Long.toHexString(field[0][2] as long)}\"/>\n"
    }
}
def publicDir = new File(out, 'public/values')
publicDir.mkdirs()
new File(publicDir, 'public.xml').text = publicXml.append('</resources>\n').toString()

// 4. aapt: the resource apk Robolectric loads, R.txt, and R classes for the libraries' packages
def rJava = new File(out, 'r-java')
rJava.deleteDir()
rJava.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-crunch', '--non-constant-id',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path, '-I', frameworkRes,
           '-S', publicDir.parent, '-S', appRes.path] +
        libResOut.collectMany { ['-S', it.path] } +
        ['-F', new File(out, 'resources.ap_').path, '-m', '-J', rJava.path,
         '--output-text-symbols', out.path, '--extra-packages', libPackages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
new File(rJava, 'com/bririro/app/R.java').delete()
new File(out, 'R.txt').eachLine { line ->
    def m = line =~ /^int (\w+) (\w+) 0x(\w+)$/
    if (!m) return
    def expected = appIds["${m[0][1]}/${m[0][2]}"]
    if (expected != null && expected != Long.parseLong(m[0][3], 16)) {
        throw new RuntimeException("aapt gave ${m[0][1]}/${m[0][2]} 0x${m[0][3]}, R.java says $expected")
    }
}

// 5. Class paths for kapt, kotlinc, javac and surefire
def sep = File.pathSeparator
def stdlib = resolve('org.jetbrains.kotlin', 'kotlin-stdlib', project.properties['kotlin.version'], 'jar')
def kaptStdlib = resolve('org.jetbrains.kotlin', 'kotlin-stdlib', '2.0.21', 'jar')
def compile = project.compileClasspathElements + mainJars*.path
def test = project.testClasspathElements + mainJars*.path + testJars*.path
project.properties['android.classpath'] = compile.join(sep)
project.properties['android.kapt.classpath'] = compile.collect { it == stdlib.path ? kaptStdlib.path : it }.join(sep)
project.properties['android.test.classpath'] = test.join(sep)
project.properties['android.surefire.classpath'] = (mainJars + testJars)*.path.join(',')
project.properties['compose.plugin'] = resolve('org.jetbrains.kotlin', 'kotlin-compose-compiler-plugin',
        project.properties['kotlin.version'], 'jar').path
