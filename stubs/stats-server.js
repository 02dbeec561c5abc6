// Stand-in for the stats server, which is the SDK maker's and can't be had here.
// Usage: node stubs/stats-server.js [port] [setting=value ...]
// POST /stats  {clid, apid, acid, events: [...]}: stores each event that has a name, an id and a
//              time, and acknowledges those as {"stats": {"events": [{name, id, time, cgid[, adunit]}]}}.
// POST /config {clid, apid, acid}: answers with the settings given on the command line.
// GET  /events: the events stored so far, with the ids they came with.
// It prints "listening on PORT" once it accepts requests (port 0 picks a free one).
'use strict';
const http = require('http');

const port = Number(process.argv[2] || 8080);
const settings = {};
for (const arg of process.argv.slice(3)) {
  const [key, ...rest] = arg.split('=');
  const text = rest.join('=');
  settings[key] = text === 'true' ? true : text === 'false' ? false : /^-?\d+$/.test(text) ? Number(text) : text;
}
const stored = [];

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function receiveStats(request) {
  const acknowledged = [];
  for (const event of Array.isArray(request.events) ? request.events : []) {
    if (typeof event.name !== 'string' || typeof event.id !== 'string' || typeof event.time !== 'number') continue;
    stored.push({ clid: request.clid, apid: request.apid, acid: request.acid, event });
    const ack = { name: event.name, id: event.id, time: event.time, cgid: event.cgid || '' };
    if ('adunit' in event) ack.adunit = event.adunit;
    acknowledged.push(ack);
  }
  return { stats: { events: acknowledged } };
}

const server = http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    if (req.method === 'GET' && req.url === '/events') return answer(res, 200, stored);
    let request;
    try {
      request = JSON.parse(text);
    } catch (e) {
      return answer(res, 400, { error: 'body is not JSON' });
    }
    if (req.method === 'POST' && req.url === '/stats') return answer(res, 200, receiveStats(request));
    if (req.method === 'POST' && req.url === '/config') return answer(res, 200, settings);
    answer(res, 404, { error: 'unknown path' });
  });
});

server.listen(port, '127.0.0.1', () => console.log(`listening on ${server.address().port}`));
