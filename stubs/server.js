// Stand-ins for the app's outside services, all on this machine:
// - Firebase Realtime Database: firebase-server on FIREBASE_PORT (5050), seeded from seed.json.
// - On STUB_PORT (5051): Firebase's Facebook sign-in, the Facebook Graph /me/friends,
//   Cloudinary's upload (files kept in uploads/) and Stripe, which declines every card.
// Accounts (access token -> user) are in accounts.json. Stops on SIGTERM/SIGINT.
const http = require('http');
const fs = require('fs');
const path = require('path');
const FirebaseServer = require('firebase-server');

const FIREBASE_PORT = +(process.env.FIREBASE_PORT || 5050);
const STUB_PORT = +(process.env.STUB_PORT || 5051);
const read = (f) => JSON.parse(fs.readFileSync(path.join(__dirname, f), 'utf8'));
const seed = read('seed.json');
const accounts = read('accounts.json');
const uploads = path.join(__dirname, 'uploads');

function send(res, status, body) {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
}

const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');

// Firebase's answer for a Facebook access token: an unsigned JWT whose "d" claim firebase-server
// takes as the auth, and the account as the provider data.
function facebookAuth(token) {
    const a = accounts[token];
    if (!a) return { error: { code: 'INVALID_CREDENTIALS', message: 'Invalid Facebook access token.' } };
    const auth = { uid: a.uid, provider: 'facebook' };
    const now = Math.floor(Date.now() / 1000), expires = now + 86400;
    const jwt = b64({ typ: 'JWT', alg: 'HS256' }) + '.' + b64({ v: 0, iat: now, exp: expires, d: auth }) + '.';
    return {
        token: jwt, auth, expires, uid: a.uid, provider: 'facebook',
        facebook: {
            id: a.id, displayName: a.displayName, email: a.email, profileImageURL: a.profileImageURL,
            cachedUserProfile: { id: a.id, name: a.displayName, email: a.email }
        }
    };
}

// Splits a multipart/form-data body into { name: { filename, data } }.
function multipart(body, type) {
    const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(type || '');
    const parts = {};
    if (!m) return parts;
    const sep = Buffer.from('--' + (m[1] || m[2]));
    let i = body.indexOf(sep);
    while (i >= 0) {
        const next = body.indexOf(sep, i + sep.length);
        if (next < 0) break;
        const part = body.subarray(i + sep.length + 2, next - 2);
        const h = part.indexOf('\r\n\r\n');
        const head = part.subarray(0, h).toString();
        const name = /name="([^"]*)"/.exec(head);
        const file = /filename="([^"]*)"/.exec(head);
        if (name) parts[name[1]] = { filename: file && file[1], data: part.subarray(h + 4) };
        i = next;
    }
    return parts;
}

// Width and height of a PNG or JPEG, else zeros.
function imageSize(b) {
    if (b.length > 24 && b.readUInt32BE(0) === 0x89504e47) return ['png', b.readUInt32BE(16), b.readUInt32BE(20)];
    if (b[0] === 0xff && b[1] === 0xd8) {
        for (let i = 2; i + 9 < b.length; i += 2 + b.readUInt16BE(i + 2)) {
            const marker = b[i + 1];
            if (marker >= 0xc0 && marker <= 0xcf && ![0xc4, 0xc8, 0xcc].includes(marker)) {
                return ['jpg', b.readUInt16BE(i + 7), b.readUInt16BE(i + 5)];
            }
        }
        return ['jpg', 0, 0];
    }
    return ['', 0, 0];
}

function upload(req, res, body, cloud) {
    const parts = multipart(body, req.headers['content-type']);
    if (!parts.file) return send(res, 400, { error: { message: 'Missing required parameter - file' } });
    const data = parts.file.data;
    const publicId = path.basename(parts.public_id ? parts.public_id.data.toString() : Date.now().toString(36));
    const [sniffed, width, height] = imageSize(data);
    const format = sniffed || path.extname(parts.file.filename || '').slice(1) || 'bin';
    fs.mkdirSync(uploads, { recursive: true });
    fs.writeFileSync(path.join(uploads, publicId + '.' + format), data);
    send(res, 200, {
        public_id: publicId, version: 1, format, resource_type: 'image', bytes: data.length, width, height,
        url: `http://localhost:${STUB_PORT}/${cloud}/image/upload/v1/${publicId}.${format}`
    });
}

const stubs = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        const url = new URL(req.url, 'http://localhost');
        const q = url.searchParams;
        let m;
        if (/^\/v2\/[^/]+\/auth\/facebook\/token$/.test(url.pathname)) {
            send(res, 200, facebookAuth(q.get('access_token')));
        } else if (url.pathname === '/me/friends') {
            const a = accounts[q.get('access_token')];
            // An account without "friends" declined that permission, and Graph refuses.
            if (a && a.friends !== undefined) send(res, 200, { data: [], summary: { total_count: a.friends } });
            else if (a) send(res, 403, { error: { message: 'Requires the user_friends permission.', type: 'OAuthException', code: 200 } });
            else send(res, 400, { error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
        } else if (req.method === 'POST' && (m = /^\/v1_1\/([^/]+)\/\w+\/upload$/.exec(url.pathname))) {
            upload(req, res, Buffer.concat(chunks), m[1]);
        } else if (/^\/v1\/(tokens|charges)$/.test(url.pathname)) {
            // Stripe: every card is declined (stripe-java throws CardException on 402).
            send(res, 402, { error: {
                type: 'card_error', code: 'card_declined', decline_code: 'generic_decline',
                message: 'Your card was declined.'
            } });
        } else {
            send(res, 404, { error: { message: 'Not found: ' + url.pathname } });
        }
    });
});

const firebaseHttp = http.createServer();
let firebase, listening = 0;
const ready = () => ++listening === 2 &&
    console.log(`ready: firebase on ${FIREBASE_PORT}, stand-ins on ${STUB_PORT}`);
firebaseHttp.listen(FIREBASE_PORT, () => {
    // The name is the host the client reconnects to.
    firebase = new FirebaseServer({ server: firebaseHttp }, `localhost:${FIREBASE_PORT}`, seed);
    ready();
});
stubs.listen(STUB_PORT, ready);

function stop() {
    stubs.close();
    stubs.closeAllConnections();
    Promise.resolve(firebase && firebase.close())
        .then(() => firebaseHttp.close(() => process.exit(0)));
    firebaseHttp.closeAllConnections();
}
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
