#!/usr/bin/env python3
"""One-off helper: resolve the dependency closure of a few Android/KMP roots the way Gradle
would (highest requested version wins, ranges like [1.7.6] are treated as plain requests),
straight from the POMs in the Maven registry, and print a *locked* Maven <dependency> list
(type aar where the artifact is an AAR, every entry with a *:* exclusion so Maven never tries
transitive resolution of androidx POMs).  KMP "root" modules (stub AAR / metadata jar) are
walked through but not emitted; Gradle module metadata 'available-at' redirects (ktor-client-okhttp ->
ktor-client-okhttp-jvm) are followed; androidx POM <dependencyManagement> entries act as Gradle constraints.
A requested version the registry does not serve is bumped to the next served one (noted on stderr).
Usage: edit MAIN/TEST below, then   python3 tools/lockgen.py [pom.xml]
       (with pom.xml: rewrites the block between the BEGIN/END lockgen markers, else prints it)"""
import os, re, sys, json, zipfile, urllib.request, xml.etree.ElementTree as ET
from collections import defaultdict, deque

def _central():
    """The URL of Maven's default remote repository, read from Maven itself."""
    import subprocess, tempfile
    tmp = tempfile.mkdtemp()
    with open(os.path.join(tmp, 'pom.xml'), 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
                '<artifactId>x</artifactId><version>1</version></project>')
    out = os.path.join(tmp, 'effective-pom.xml')
    subprocess.run(['mvn', '-q', '-N', 'help:effective-pom', f'-Doutput={out}'], check=True, cwd=tmp)
    return re.search(r'<repository>.*?<url>([^<]+)</url>', open(out).read(), re.S).group(1).rstrip('/')

REPO = os.environ.get('REPO') or _central()
CACHE = os.environ.get('LOCKGEN_CACHE', os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'target', 'lockgen-cache'))

MAIN = """
org.jetbrains.kotlin:kotlin-stdlib:2.2.21
androidx.activity:activity-compose:1.9.3
androidx.compose.ui:ui:1.7.6
androidx.compose.foundation:foundation:1.7.6
androidx.compose.material3:material3:1.3.1
androidx.compose.material:material-icons-extended:1.7.6
androidx.navigation:navigation-compose:2.8.5
androidx.lifecycle:lifecycle-runtime-compose:2.8.7
androidx.datastore:datastore-preferences:1.1.1
androidx.glance:glance-appwidget:1.1.1
androidx.glance:glance-material3:1.1.1
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0
org.jetbrains.kotlinx:kotlinx-datetime:0.6.2
org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3
io.ktor:ktor-client-okhttp:3.0.3
io.ktor:ktor-client-content-negotiation:3.0.3
io.ktor:ktor-serialization-kotlinx-json:3.0.3
""".split()
TEST = """
androidx.compose.ui:ui-test-junit4:1.7.6
org.jetbrains.kotlinx:kotlinx-coroutines-test:1.9.0
androidx.test:monitor:1.8.0
androidx.test.espresso:espresso-idling-resource:3.7.0
junit:junit:4.13.2
""".split()
# GA -> forced version (like a Gradle strict constraint); empty by default
FORCE = dict(l.rsplit(':', 1) for l in os.environ.get('FORCE', 'org.jetbrains.kotlin:kotlin-stdlib-jdk7:2.2.21 org.jetbrains.kotlin:kotlin-stdlib-jdk8:2.2.21').split())

def fetch(path):
    f = os.path.join(CACHE, path)
    if os.path.exists(f):
        return open(f, 'rb').read() if os.path.getsize(f) else None
    os.makedirs(os.path.dirname(f), exist_ok=True)
    try:
        data = urllib.request.urlopen(f'{REPO}/{path}', timeout=60).read()
    except Exception:
        data = b''
    open(f, 'wb').write(data)
    return data or None

def gpath(g, a, v, ext, cls=''):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}{'-' + cls if cls else ''}.{ext}"

def vkey(v):
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            q = p.lower()
            rank = 1 if q in ('', 'final', 'ga', 'release') else 0
            m = re.match(r'([a-z]+)(\d*)', q)
            order = {'alpha': 0, 'beta': 1, 'rc': 2, 'cr': 2, 'm': -1, 'dev': -2, 'eap': -2}.get(m.group(1) if m else q, 0)
            out.append((rank, order, int(m.group(2)) if m and m.group(2) else 0) if rank == 0 else (2, 0, ''))
    return out

_versions = {}
def versions(g, a):
    if (g, a) not in _versions:
        d = fetch(f"{g.replace('.', '/')}/{a}/maven-metadata.xml")
        _versions[(g, a)] = re.findall(r'<version>([^<]+)</version>', d.decode()) if d else []
    return _versions[(g, a)]

NS = '{http://maven.apache.org/POM/4.0.0}'
_poms = {}
def pom(g, a, v):
    k = (g, a, v)
    if k in _poms: return _poms[k]
    d = fetch(gpath(g, a, v, 'pom'))
    if d is None: raise SystemExit(f'POM not served: {g}:{a}:{v}')
    root = ET.fromstring(d)
    t = lambda e, n: (e.findtext(NS + n) or '').strip() if e is not None else ''
    props, dm, parent = {}, {}, root.find(NS + 'parent')
    if parent is not None:
        pp = pom(t(parent, 'groupId'), t(parent, 'artifactId'), t(parent, 'version'))
        props.update(pp['props']); dm.update(pp['dm'])
    pe = root.find(NS + 'properties')
    for c in (pe if pe is not None else []): props[c.tag.replace(NS, '')] = (c.text or '').strip()
    props.update({'project.version': v, 'version': v, 'project.groupId': g, 'pom.version': v})
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
    for e in root.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        dm[(sub(t(e, 'groupId')), sub(t(e, 'artifactId')))] = sub(t(e, 'version'))
    deps = []
    for e in root.findall(f'{NS}dependencies/{NS}dependency'):
        dg, da = sub(t(e, 'groupId')), sub(t(e, 'artifactId'))
        excl = {(t(x, 'groupId'), t(x, 'artifactId')) for x in e.findall(f'{NS}exclusions/{NS}exclusion')}
        deps.append(dict(g=dg, a=da, v=sub(t(e, 'version')) or dm.get((dg, da), ''), scope=t(e, 'scope') or 'compile',
                         optional=t(e, 'optional') == 'true', type=t(e, 'type') or 'jar', cls=t(e, 'classifier'), excl=excl))
    r = _poms[k] = dict(packaging=t(root, 'packaging') or 'jar', deps=deps, props=props, dm=dm)
    return r

def lower(spec):
    spec = spec.strip()
    if spec and spec[0] in '[(':
        lo = spec[1:-1].split(',')[0].strip()
        return lo or None
    return spec or None

def pick(g, a, wanted):
    if f'{g}:{a}' in FORCE: return FORCE[f'{g}:{a}']
    avail = versions(g, a)
    if wanted in avail or not avail: return wanted
    higher = sorted((x for x in avail if vkey(x) >= vkey(wanted)), key=vkey)
    stable = [x for x in higher if not re.search(r'alpha|beta|rc|dev|eap', x, re.I)]
    ch = (stable or higher or [wanted])[0]
    print(f'note: {g}:{a}:{wanted} not served, using {ch}', file=sys.stderr)
    return ch

_redir = {}
def redirect(g, a, v):
    """Gradle module metadata: KMP root modules point to the platform module via 'available-at'
    (their POMs do not always list it).  Prefer the android variant, then jvm."""
    k = (g, a, v)
    if k not in _redir:
        _redir[k] = None
        d = fetch(gpath(g, a, v, 'module'))
        if d:
            best = None
            for var in json.loads(d).get('variants', []):
                at = var.get('attributes', {})
                if at.get('org.gradle.usage') != 'java-runtime' or 'available-at' not in var: continue
                if at.get('org.gradle.category', 'library') != 'library' or 'Sources' in var['name']: continue
                plat = at.get('org.jetbrains.kotlin.platform.type')
                rank = {'androidJvm': 0, 'jvm': 1}.get(plat)
                if rank is not None and (best is None or rank < best[0]):
                    aa = var['available-at']; best = (rank, (aa['group'], aa['module'], aa['version']))
            if best: _redir[k] = best[1]
    return _redir[k]

def closure(roots, selected):
    req = defaultdict(set); via = {}; cons = defaultdict(set)
    q = deque()
    for r in roots:
        g, a, v = r.split(':'); req[(g, a)].add(v); q.append(((g, a), frozenset(), 0))
    seen = set()
    while q:
        ga, excl, d = q.popleft()
        if ga in seen: continue
        seen.add(ga)
        v = selected.get(ga) or max(req[ga], key=vkey)
        r = redirect(*ga, v)
        if r:
            req[r[:2]].add(r[2]); via.setdefault(r[:2], ga); q.append((r[:2], excl, d + 1))
        for cga, cv in pom(*ga, v)['dm'].items():
            if cv and not cv.startswith('$') and cga[0].startswith('androidx'): cons[cga].add(lower(cv))
        for dep in pom(*ga, v)['deps']:
            if dep['scope'] not in ('compile', 'runtime') or dep['optional']: continue
            dga = (dep['g'], dep['a'])
            if dga in excl or (dep['g'], '*') in excl or ('*', '*') in excl: continue
            lv = lower(dep['v'])
            if not lv: continue
            req[dga].add(lv); via.setdefault(dga, ga)
            q.append((dga, excl | dep['excl'], d + 1))
    for ga in seen:      # dependencyManagement of androidx POMs == Gradle constraints (only for modules in the graph)
        req[ga] |= cons.get(ga, set())
    return req, seen, via

def solve(roots):
    selected = {}
    for _ in range(30):
        req, seen, via = closure(roots, selected)
        new = {ga: pick(*ga, max(req[ga], key=vkey)) for ga in seen}
        if new == selected: return selected, via
        selected = new
    raise SystemExit('no fixpoint')

def kind(g, a, v):
    """'aar', 'jar', or None for KMP root stubs / pom-only modules"""
    p = pom(g, a, v)['packaging']
    if p == 'pom': return None
    for ext in (['aar', 'jar'] if p == 'aar' else ['jar', 'aar']):
        d = fetch(gpath(g, a, v, ext))
        if not d: continue
        open(os.path.join(CACHE, 'tmp.zip'), 'wb').write(d)
        names = zipfile.ZipFile(os.path.join(CACHE, 'tmp.zip')).namelist()
        if ext == 'aar':
            if 'classes.jar' in names or any(n.startswith('res/') for n in names): return 'aar'
            return None   # stub AAR of a KMP root module
        if redirect(g, a, v): return None
        if 'META-INF/kotlin-project-structure-metadata.json' in names: return None  # KMP metadata jar
        if any(n.endswith('.class') for n in names): return 'jar'
        return None
    raise SystemExit(f'no artifact file for {g}:{a}:{v}')

if __name__ == '__main__':
    sel_all, via = solve(MAIN + TEST)
    sel_main, _ = solve(MAIN)
    X = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    rows = []
    for ga in sorted(sel_all):
        v = sel_all[ga]; k = kind(*ga, v)
        if not k: continue
        scope = '' if ga in sel_main else '<scope>test</scope>'
        if ga in sel_main and sel_main[ga] != v:
            print(f'note: {ga[0]}:{ga[1]} main classpath alone would get {sel_main[ga]}, test needs {v}; locking {v}', file=sys.stderr)
        typ = '<type>aar</type>' if k == 'aar' else ''
        rows.append((scope != '', f'    <dependency><groupId>{ga[0]}</groupId><artifactId>{ga[1]}</artifactId><version>{v}</version>{typ}{scope}{X}</dependency>'))
    out = [f'    <!-- BEGIN lockgen: generated by tools/lockgen.py, {sum(1 for t,_ in rows if not t)} main + {sum(1 for t,_ in rows if t)} test artifacts -->']
    out += [line for _, line in sorted(rows, key=lambda r: r[0])]
    out += ['    <!-- END lockgen -->']
    if len(sys.argv) > 1:
        pom_text = open(sys.argv[1]).read()
        a = pom_text.index('    <!-- BEGIN lockgen'); b = pom_text.index('<!-- END lockgen -->') + len('<!-- END lockgen -->')
        open(sys.argv[1], 'w').write(pom_text[:a] + '\n'.join(out) + pom_text[b:])
    else:
        print('\n'.join(out))
