package az.secured.navmirror

/** The page a viewer's browser opens to watch the mirror. One <img> fed by the MJPEG stream, plus a
 *  liveness poll that tells the viewer when the broadcast ends and then sends them back to the live
 *  page. */
object ViewerPage {
    /**
     * The Date.now() query makes each stream URL unique, so the browser never reuses a cached
     * response. The overlay hides on the first frame or after 1.5 s. /ping is polled every 1.5 s,
     * and two failed polls in a row, about 3 s, send the viewer back to the live page.
     */
    const val HTML =
        """<!doctype html><html lang="az"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1"><title>NavMirror</title>
<style>
html,body{margin:0;height:100%;background:#000;overflow:hidden;color:#fff;font:600 18px system-ui,sans-serif}
img{position:fixed;inset:0;width:100%;height:100%;object-fit:contain}
#m{position:fixed;inset:0;display:flex;align-items:center;justify-content:center;text-align:center;padding:16px;
background:linear-gradient(45deg,#0a1630 0%,#123a8c 60%,#1a73e8 100%)}
</style></head><body><img id="v" alt=""><div id="m">Telefona qoşulur…</div>
<script>
const v = document.getElementById('v'), m = document.getElementById('m');
let misses = 0;
v.onload = () => { m.style.display = 'none'; };
v.src = '/stream?' + Date.now();
setTimeout(() => { if (m.style.display !== 'none') m.style.display = 'none'; }, 1500);
// The phone stops serving when the broadcast ends: go back to broadcast.example/live, which waits for it again.
setInterval(async () => {
  try { const r = await fetch('/ping', { cache: 'no-store' }); if (r.ok) { misses = 0; m.style.display = 'none'; return; } } catch (e) {}
  m.style.display = 'flex'; m.textContent = 'Yayım dayandı';
  if (++misses >= 2) location.replace('https://broadcast.example/live');
}, 1500);
</script></body></html>"""
}
