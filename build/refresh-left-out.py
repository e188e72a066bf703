#!/usr/bin/env python3
"""Recomputes the section 'does not compile yet' of build/left-out.txt.

Gathers every part's sources less the 'other copies', then compiles them as the build does
(Kotlin first, reading the Java sources; then javac) and leaves out each file that fails, round
after round, until what is left compiles. Run it from the project's root after `mvn -B verify`
has fetched the libraries (JAVA_HOME set as in the README).
"""
import glob, os, re, shutil, subprocess, sys, tempfile

root = os.getcwd()
java_home = os.environ.get("JAVA_HOME") or glob.glob("/usr/lib/jvm/temurin-25-jdk-*")[0]
work = tempfile.mkdtemp(prefix="left-out-")
listing = os.path.join(root, "build", "left-out.txt")
head = open(listing, encoding="utf-8").read().split("\n## does not compile yet")[0].rstrip("\n")
# every path listed before "does not compile yet" (other copies, classes that stay out) stays listed
others = {l.split("#", 1)[0].strip() for l in head.splitlines()} - {""}

cp_file = os.path.join(work, "cp.txt")
subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cp_file], check=True)
cp = open(cp_file).read().strip()
kotlin = re.search(r"<kotlin.version>([^<]+)<", open(os.path.join(root, "pom.xml")).read()).group(1)
# the Kotlin compiler and what it needs, resolved by Maven in a throw-away project
compiler_pom = os.path.join(work, "pom.xml")
with open(compiler_pom, "w") as f:
    f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            '<groupId>tool</groupId><artifactId>kotlin-compiler</artifactId><version>1</version><dependencies>'
            '<dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-compiler-embeddable</artifactId>'
            f'<version>{kotlin}</version></dependency></dependencies></project>')
kcp_file = os.path.join(work, "kcp.txt")
subprocess.run(["mvn", "-q", "-B", "-f", compiler_pom, "dependency:build-classpath",
                "-Dmdep.outputFile=" + kcp_file], check=True)
kcp = open(kcp_file).read().strip()

def gather(left_out):
    tree = os.path.join(work, "src")
    shutil.rmtree(tree, ignore_errors=True)
    files = {}
    for part in sorted(d for d in os.listdir(root) if re.match(r"\d{3}_", d)) + ["stubs"]:
        base = os.path.join(root, part, "src", "main", "java")
        for folder, _, names in os.walk(base):
            for name in names:
                path = os.path.join(folder, name)
                rel = os.path.relpath(path, root)
                if name.endswith((".java", ".kt")) and rel not in left_out:
                    target = os.path.join(tree, os.path.relpath(path, base))
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    shutil.copyfile(path, target)
                    files[target] = rel
    return tree, files

def failing(output, files):
    bad = set()
    for line in output.splitlines():
        m = re.match(r"^(?:e: (?:file://)?)?(/\S+?\.(?:java|kt)):\d+:", line)
        if m and ("error" in line) and m.group(1) in files:
            bad.add(files[m.group(1)])
    return bad

not_compiling = set()
while True:
    tree, files = gather(others | not_compiling)
    kout, jout = os.path.join(work, "kout"), os.path.join(work, "jout")
    kts = [p for p in files if p.endswith(".kt")]
    bad = set()
    while kts:  # Kotlin writes no classes when a file fails: leave those out and compile again
        shutil.rmtree(kout, ignore_errors=True)
        r = subprocess.run([java_home + "/bin/java", "-Xmx6g", "-cp", kcp, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
                            "-no-stdlib", "-no-reflect", "-jvm-target", "21", "-Xjsr305=warn", "-nowarn",
                            "-cp", cp, "-d", kout] + kts + [tree], capture_output=True, text=True)
        kotlin_bad = failing(r.stdout + r.stderr, files)
        if r.returncode and not kotlin_bad:
            sys.exit(r.stdout + r.stderr)
        if not kotlin_bad:
            break
        bad |= kotlin_bad
        for p in [p for p in kts if files[p] in kotlin_bad]:
            os.remove(p)
        kts = [p for p in kts if files[p] not in kotlin_bad]
    with open(os.path.join(work, "sources.txt"), "w") as f:
        f.write("\n".join(p for p in files if p.endswith(".java")))
    shutil.rmtree(jout, ignore_errors=True)
    r = subprocess.run([java_home + "/bin/javac", "-J-Xmx8g", "-proc:none", "-nowarn", "-Xlint:none", "-Xmaxerrs", "1000000",
                        "-XDshould-stop.ifError=FLOW", "-encoding", "UTF-8", "--release", "25",
                        "-cp", cp + ":" + kout, "-d", jout, "@" + os.path.join(work, "sources.txt")],
                       capture_output=True, text=True)
    java_bad = failing(r.stdout + r.stderr, files)
    if r.returncode and not java_bad:
        sys.exit(r.stdout + r.stderr)
    bad |= java_bad
    print(f"{len(files)} files, {len(bad)} fail", flush=True)
    if not bad:
        break
    not_compiling |= bad

with open(listing, "w", encoding="utf-8") as f:
    f.write(head + "\n\n## does not compile yet: needs classes that no part holds yet\n\n"
            + "\n".join(sorted(not_compiling)) + "\n")
shutil.rmtree(work, ignore_errors=True)
print(f"{len(not_compiling)} files do not compile yet")
