// Stands in for the Outbrain Sphere recommendations REST API (SphereManager / SphereDataLoader),
// which can't be reached from here: the same endpoints and JSON shapes, with a small made-up
// catalogue of articles, sites and topics kept in memory, on loopback only.
//   node server.js PORT        (API at http://127.0.0.1:PORT/api/v1)
// Interest calls (POST {"interested":true|false}, DELETE to reset) are remembered: a document
// marked not interested is no longer recommended. GET /state shows what was recorded.
'use strict';
const http = require('http');
const url = require('url');

const port = parseInt(process.argv[2] || '8377', 10);
const base = 'http://127.0.0.1:' + port;
const api = base + '/api/v1';

const categories = [
  { alternateName: 'news', name: 'News' },
  { alternateName: 'sports', name: 'Sports' },
  { alternateName: 'science', name: 'Science' },
];
const sites = [
  { alternateName: 'forbes', name: 'Business Daily', category: 'news' },
  { alternateName: 'espn', name: 'Sports Center', category: 'sports' },
  { alternateName: 'popsci', name: 'Popular Science', category: 'science' },
  { alternateName: 'citypaper', name: 'City Paper', category: 'news' },
];
const topics = ['economy', 'football', 'space', 'weather', 'health'];
const documents = [];
for (let i = 1; i <= 45; i++) {
  const site = sites[i % sites.length];
  documents.push({ id: 'doc' + i, title: 'Article ' + i + ' from ' + site.name, site: site.alternateName,
    category: site.category, topics: [topics[i % topics.length], topics[(i + 2) % topics.length]], promoted: i % 7 === 0 });
}
const interest = { documents: {}, sites: {}, topics: {} };
const viewed = [];
const clicks = [];

function siteJson(alt) {
  const s = sites.find(x => x.alternateName === alt);
  const j = { _href: api + '/sites/' + alt, name: s.name, alternateName: alt,
    _actions: { setInterest: api + '/interests/sites/' + alt } };
  if (alt in interest.sites) j.interested = interest.sites[alt];
  return j;
}

function topicJson(name) {
  const j = { name: name, _actions: { setInterest: api + '/interests/topics/' + name } };
  if (name in interest.topics) j.interested = interest.topics[name];
  return j;
}

function recommendations(q) {
  const limit = parseInt(q.limit || '20', 10);
  const offset = parseInt(q.offset || '0', 10);
  const filter = (q.filter || '').replace(/^categories:/, '');
  const contextId = q.contextId || 'ctx' + Date.now();
  const items = documents
    .filter(d => !filter || d.category === filter)
    .filter(d => interest.documents[d.id] !== false)
    .slice(offset, offset + limit)
    .map(d => {
      const doc = { _href: api + '/documents/' + d.id, url: base + '/articles/' + d.id, title: d.title,
        _actions: { setInterest: api + '/interests/documents/' + d.id },
        site: siteJson(d.site), topics: d.topics.map(topicJson) };
      if (d.id in interest.documents) doc.interested = interest.documents[d.id];
      return { thumbnail: base + '/thumbnails/' + d.id + '.png', promoted: d.promoted,
        _actions: { click: api + '/clicks/' + d.id }, document: doc };
    });
  return { contextId: contextId, _actions: { reportViewed: api + '/viewed/' + contextId }, items: items };
}

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(body === undefined ? '' : JSON.stringify(body));
}

http.createServer((req, res) => {
  let data = '';
  req.on('data', c => { data += c; });
  req.on('end', () => {
    const u = url.parse(req.url, true);
    const p = u.pathname;
    let m;
    if (req.method === 'GET' && p === '/api/v1/recommendations/documents') return send(res, 200, recommendations(u.query));
    if (req.method === 'GET' && p === '/api/v1/recommendations/categories') return send(res, 200, categories.slice(0, parseInt(u.query.limit || '9', 10)));
    if (req.method === 'GET' && p === '/api/v1/recommendations/sites') return send(res, 200, { items: sites.map(s => siteJson(s.alternateName)) });
    if (req.method === 'GET' && (m = p.match(/^\/api\/v1\/sites\/(\w+)$/)) && sites.some(s => s.alternateName === m[1])) return send(res, 200, siteJson(m[1]));
    if ((m = p.match(/^\/api\/v1\/interests\/(documents|sites|topics)\/(\w+)$/))) {
      if (req.method === 'DELETE') { delete interest[m[1]][m[2]]; return send(res, 204); }
      if (req.method === 'POST') {
        let body;
        try { body = JSON.parse(data); } catch (e) { return send(res, 400, { error: 'bad json' }); }
        interest[m[1]][m[2]] = body.interested === true;
        return send(res, 200, { interested: interest[m[1]][m[2]] });
      }
    }
    if (req.method === 'POST' && (m = p.match(/^\/api\/v1\/viewed\/(\w+)$/))) { viewed.push(m[1]); return send(res, 204); }
    if ((m = p.match(/^\/api\/v1\/clicks\/(\w+)$/))) { clicks.push(m[1]); res.writeHead(302, { Location: base + '/articles/' + m[1] }); return res.end(); }
    if (req.method === 'GET' && (m = p.match(/^\/articles\/(\w+)$/))) {
      const d = documents.find(x => x.id === m[1]);
      if (d) { res.writeHead(200, { 'Content-Type': 'text/html' }); return res.end('<html><body><h1>' + d.title + '</h1></body></html>'); }
    }
    if (req.method === 'GET' && p === '/state') return send(res, 200, { interest: interest, viewed: viewed, clicks: clicks });
    send(res, 404, { error: 'not found' });
  });
}).listen(port, '127.0.0.1', () => console.log('sphere stand-in on ' + api));
