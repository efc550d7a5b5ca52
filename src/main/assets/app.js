// The page of WelneVikActivity: conditions, forecast and radar for a location, all fetched
// through the activity's /upstream proxy.
'use strict';
const $ = id => document.getElementById(id);
const q = new URLSearchParams(location.search);
const MET = 'https://api.met.no/weatherapi/locationforecast/2.0/compact';
const RADAR = 'https://mapservices.weather.noaa.gov/eventdriven/rest/services/radar/radar_base_reflectivity_time/ImageServer';
let tracks = {}, grid = null, since = null, here = null;

function upstream(url) {
  return '/upstream?url=' + encodeURIComponent(url) + (since && url.startsWith(MET) ? '&since=' + encodeURIComponent(since) : '');
}

function fail(message) { $('error').textContent = message; $('error').hidden = false; }

function show() {
  const view = (location.hash || '#now').slice(1);
  for (const s of document.querySelectorAll('.view')) s.classList.toggle('shown', s.id === view);
  // Coming back to the forecast asks again; MET Norway answers unchanged until it has a new one.
  if (here && view !== 'radar') weather(...here).catch(e => fail(e.message));
}

// Reloads the page for a location, keeping the track and leg; the activity keeps it for a widget.
function choose(lat, lon) {
  const p = new URLSearchParams();
  for (const key of ['widget', 'track', 'segment', 'reverse']) if (q.get(key)) p.set(key, q.get(key));
  if ($('track').value) p.set('track', $('track').value);
  p.set('lat', (+lat).toFixed(4)); p.set('lon', (+lon).toFixed(4));
  location.href = '/?' + p + (location.hash || '#now');
}

const f = c => Math.round(c * 9 / 5 + 32) + '°F';

async function weather(lat, lon) {
  const r = await fetch(upstream(MET + '?lat=' + (+lat).toFixed(4) + '&lon=' + (+lon).toFixed(4)));
  if (r.status === 204 && r.headers.get('X-Grid-Unchanged') && grid) return render(grid);
  if (!r.ok) throw new Error('The forecast could not be loaded (HTTP ' + r.status + ').');
  since = r.headers.get('Last-Modified');
  render(grid = await r.json());
}

function render(data) {
  const series = data.properties.timeseries, d = series[0].data.instant.details;
  $('temp').textContent = f(d.air_temperature);
  $('details').textContent = 'Wind ' + Math.round(d.wind_speed * 2.23694) + ' mph from ' + Math.round(d.wind_from_direction)
    + '° · Humidity ' + Math.round(d.relative_humidity) + '% · ' + series[0].data.next_1_hours.summary.symbol_code.replace(/_.*/, '');
  $('hours').replaceChildren(...series.slice(1, 13).map(s => {
    const row = document.createElement('tr');
    for (const text of [s.time.slice(11, 16) + 'Z', f(s.data.instant.details.air_temperature),
      s.data.next_1_hours ? s.data.next_1_hours.summary.symbol_code.replace(/_.*/, '') : '']) {
      row.appendChild(document.createElement('td')).textContent = text;
    }
    return row;
  }));
}

async function radar(lat, lon) {
  const r = await fetch(upstream(RADAR + '?f=json'));
  if (!r.ok) throw new Error('The radar could not be loaded (HTTP ' + r.status + ').');
  const time = (await r.json()).timeInfo.timeExtent[1];
  const x = 6378137 * lon * Math.PI / 180, y = 6378137 * Math.log(Math.tan(Math.PI / 4 + lat * Math.PI / 360));
  const half = 115873 / Math.cos(lat * Math.PI / 180);
  const box = [x - half, y - half * 4 / 9, x + half, y + half * 4 / 9].map(Math.round).join(',');
  $('radar-img').src = upstream(RADAR + '/exportImage?bbox=' + box + '&bboxSR=3857&imageSR=3857&size=720,320&time=' + time
    + '&format=png&transparent=true&f=image');
}

async function start() {
  show();
  tracks = await (await fetch('/tracks.json')).json();
  for (const [id, t] of Object.entries(tracks)) $('track').add(new Option(t.name, id, false, id === q.get('track')));
  const track = tracks[q.get('track')];
  let lat = q.get('lat') || (track && track.lat), lon = q.get('lon') || (track && track.lon);
  if (lat == null) {
    $('name').textContent = 'Choose a location';
    return $('locate').click();
  }
  $('place').value = lat + ', ' + lon;
  $('name').textContent = (track ? track.name + ' · ' : '') + (+lat).toFixed(2) + ', ' + (+lon).toFixed(2);
  try {
    await weather(lat, lon);
    here = [lat, lon];
    await radar(+lat, +lon);
  } catch (e) { fail(e.message); }
}

$('go').onclick = () => {
  const m = $('place').value.match(/^\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*$/);
  const t = tracks[$('track').value];
  if (m) choose(m[1], m[2]); else if (t) choose(t.lat, t.lon); else fail('Type a location as "lat, lon".');
};
$('locate').onclick = () => navigator.geolocation.getCurrentPosition(
  p => choose(p.coords.latitude, p.coords.longitude), () => fail('No location: type one as "lat, lon".'));
document.querySelector('.rd-expand').onclick = e => {
  const full = document.querySelector('.scope').classList.toggle('isfull');
  e.target.textContent = full ? 'Collapse' : 'Expand';
};
$('about').onclick = e => { e.preventDefault(); $('about-box').showModal(); };
$('close').onclick = () => $('about-box').close();
window.addEventListener('hashchange', show);
start().catch(e => fail(e.message));
