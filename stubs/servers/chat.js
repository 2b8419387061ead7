// Stand-in for the app's two HTTPS + socket.io services, written from the client code
// (mochat/core ChatClientBase, ChatClient, TalkClient, SocketClient, their callbacks,
// ChannelListFetcher, ConfigFetcher, ChangePasswordTask, RegisterClientTask):
//  - the chat-room server (messaging.example, messaging-dev.example) on 127.0.0.2:443
//  - the private-message (MoTalk) server (chat-service.example) on 127.0.0.3:443
// State is kept in memory, seeded from accounts.json. Usage: node chat.js CERTDIR
// (CERTDIR holds cert.pem and key.pem, made by start.sh).
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const socketio = require('socket.io');

const certDir = process.argv[2] || path.join(__dirname, '..', '..', 'target', 'stubs');
const tls = {
    cert: fs.readFileSync(path.join(certDir, 'cert.pem')),
    key: fs.readFileSync(path.join(certDir, 'key.pem'))
};
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'accounts.json'), 'utf8'));
const avatar = fs.readFileSync(path.join(__dirname, 'avatar.png'));

const md5 = (s) => crypto.createHash('md5').update(String(s), 'utf8').digest('hex');
const lower = (s) => String(s).toLowerCase();

// MoChat accounts: name -> MD5 hex of the password (/chpwd only ever sees MD5 values)
const mochat = {};
for (const name of Object.keys(seed.mochat || {})) {
    mochat[name] = md5(seed.mochat[name]);
}
const ptt = seed.ptt || {};

function log(...args) {
    console.log(new Date().toISOString(), ...args);
}

function lastFn(args) {
    const f = args[args.length - 1];
    return typeof f === 'function' ? f : null;
}

function avatarUrl(host, name, size) {
    const n = size || 32;
    return 'https://' + host + '/avatar/' + encodeURIComponent(name) + '/' + n + 'x' + n + '.png';
}

function send(res, status, body, type) {
    const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body), 'utf8');
    res.writeHead(status, {
        'Content-Type': type || 'application/json; charset=utf-8',
        'Content-Length': data.length
    });
    res.end(data);
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => resolve(Buffer.concat(chunks)));
        req.on('error', reject);
    });
}

// Form fields of a urlencoded or multipart/form-data body
function parseForm(req, buf) {
    const type = req.headers['content-type'] || '';
    const fields = {};
    const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(type);
    if (/multipart\/form-data/i.test(type) && m) {
        const parts = buf.toString('utf8').split('--' + (m[1] || m[2]));
        for (const part of parts) {
            const sep = part.indexOf('\r\n\r\n');
            if (sep < 0) continue;
            const name = /name="([^"]*)"/i.exec(part.substring(0, sep));
            if (name) fields[name[1]] = part.substring(sep + 4).replace(/\r\n$/, '');
        }
    } else {
        for (const [k, v] of new URLSearchParams(buf.toString('utf8'))) fields[k] = v;
    }
    return fields;
}

function serveAvatar(req, res) {
    if (req.method === 'GET' && /^\/avatar\/[^/]+\/\d+x\d+\.png$/.test(req.url.split('?')[0])) {
        send(res, 200, avatar, 'image/png');
        return true;
    }
    return false;
}

// ---------------------------------------------------------------------------------------------
// Chat rooms (messaging.example)

const ROOMS = ['八卦', '閒聊', '測試'];
const HISTORY_SIZE = 50;
const rooms = {};
for (const r of ROOMS) rooms[r] = { users: new Map(), history: [] };   // lower(name) -> socket
const genders = {};     // lower(name) -> 1 | 2, kept across sessions
const reports = [];

function roomEntry(host, sock) {
    const u = sock.chatUser;
    return { g: genders[lower(u.name)] || 0, p: avatarUrl(host, u.name) };
}

function userList(room, host) {
    const list = {};
    for (const s of rooms[room].users.values()) list[s.chatUser.name] = roomEntry(host, s);
    return list;
}

function findOnline(name) {
    for (const r of ROOMS) {
        const s = rooms[r].users.get(lower(name));
        if (s) return s;
    }
    return null;
}

function leaveRoom(sock) {
    const u = sock.chatUser;
    if (!u) return;
    sock.chatUser = null;
    const room = rooms[u.room];
    if (room.users.get(lower(u.name)) === sock) {
        room.users.delete(lower(u.name));
        for (const s of room.users.values()) s.emit('user leave', [u.name]);
    }
    log('chat: ' + u.name + ' left ' + u.room);
}

function handleChatHttp(req, res) {
    const url = req.url.split('?')[0];
    if (serveAvatar(req, res)) return;
    if (req.method === 'GET' && url === '/config') return send(res, 200, { enableWebSocket: true });
    if (req.method === 'GET' && url === '/channels') return send(res, 200, ROOMS);
    if (req.method === 'POST' && url === '/chpwd') {
        readBody(req).then((buf) => {
            const f = parseForm(req, buf);
            const name = f.username || '';
            if (!Object.prototype.hasOwnProperty.call(mochat, name)) return send(res, 404, { error: '帳號不存在' });
            if (!f.orig || lower(f.orig) !== mochat[name]) return send(res, 403, { error: '密碼錯誤' });
            if (!/^[0-9a-fA-F]{32}$/.test(f.new || '')) return send(res, 400, { error: '新密碼格式錯誤' });
            mochat[name] = lower(f.new);
            log('chat: password of ' + name + ' changed');
            send(res, 200, {});
        }, () => send(res, 400, { error: 'bad request' }));
        return;
    }
    send(res, 404, { error: 'not found' });
}

function chatConnection(sock) {
    const host = (sock.handshake.headers.host || 'messaging.example').split(':')[0];
    sock.chatUser = null;

    // Everything but config and login needs a logged-in user; anyone else is dropped.
    const loggedIn = () => {
        if (sock.chatUser) return true;
        sock.disconnect(true);
        return false;
    };

    sock.on('config', (...args) => {
        const ack = lastFn(args);
        if (ack) ack({ timestamp: Date.now(), version: 5, enabled: true, supportedVersion: [5] });
    });

    sock.on('login', (...args) => {
        const ack = lastFn(args);
        const data = args[0];
        if (!ack || !data || typeof data !== 'object') return sock.disconnect(true);
        let name = String(data.username || '').trim();
        const room = data.channel;
        if (!name) return ack('請輸入名稱');
        if (!rooms[room]) return ack('沒有這個聊天室');
        let kind;
        if (data.mode === 1 && data.password != null) {
            if (!Object.prototype.hasOwnProperty.call(mochat, name)) return ack('帳號不存在');
            if (lower(data.password) !== mochat[name]) return ack('密碼錯誤');
            kind = 'mochat';
        } else if (data.mode === 1) {
            name = '訪客' + name;
            kind = 'guest';
        } else if (data.mode === 0) {
            kind = data.registered ? 'ptt' : 'ptt-unregistered';
        } else {
            return ack('不支援的登入方式');
        }
        const other = findOnline(name);
        if (other && other !== sock) {
            if (kind === 'guest') return ack('這個名稱已經有人使用');
            // A verified user logging in again replaces the older connection.
            leaveRoom(other);
            other.disconnect(true);
        }
        leaveRoom(sock);
        sock.chatUser = { name: name, kind: kind, room: room };
        rooms[room].users.set(lower(name), sock);
        log('chat: ' + name + ' (' + kind + ') entered ' + room);
        ack(null);
        sock.emit('user list v2', userList(room, host));
        const entry = {};
        entry[name] = roomEntry(host, sock);
        for (const s of rooms[room].users.values()) {
            if (s !== sock) s.emit('user enter', entry);
        }
    });

    // Asked with an ack the client does not expect: the ack is never called.
    sock.on('message history', () => {
        if (!loggedIn()) return;
        for (const line of rooms[sock.chatUser.room].history) sock.emit('user message', line[0], line[1]);
    });

    sock.on('welcome messages', () => {
        if (!loggedIn()) return;
        const u = sock.chatUser;
        const count = rooms[u.room].users.size;
        sock.emit('system message', '歡迎 ' + u.name + ' 來到「' + u.room + '」，目前有 ' + count + ' 人在線');
        sock.emit('announcement', '請遵守聊天室規則，勿洗版或人身攻擊');
        sock.emit('subtitle message', { msg: '「' + u.room + '」目前有 ' + count + ' 人在線', seconds: 5 });
    });

    sock.on('user message', (text) => {
        if (!loggedIn()) return;
        if (typeof text !== 'string' || text.length === 0) return;
        const u = sock.chatUser;
        const room = rooms[u.room];
        room.history.push([u.name, text]);
        if (room.history.length > HISTORY_SIZE) room.history.shift();
        for (const s of room.users.values()) {
            if (s !== sock) s.emit('user message', u.name, text);
        }
    });

    sock.on('private message', (data) => {
        if (!loggedIn()) return;
        if (!data || typeof data.toUser !== 'string' || typeof data.message !== 'string') return;
        const u = sock.chatUser;
        const target = rooms[u.room].users.get(lower(data.toUser));
        if (target) {
            target.emit('private message', { from: u.name, msg: data.message });
        } else {
            sock.emit('system message', data.toUser + ' 不在這個聊天室');
        }
    });

    sock.on('report user', (name) => {
        if (!loggedIn()) return;
        reports.push({ by: sock.chatUser.name, user: String(name), time: Date.now() });
        log('chat: ' + sock.chatUser.name + ' reported ' + name);
    });

    sock.on('set user field', (field, value) => {
        if (!loggedIn()) return;
        const key = lower(sock.chatUser.name);
        if (field !== 'gender' || (value !== 1 && value !== 2) || genders[key]) return;
        genders[key] = value;
        const room = sock.chatUser.room;
        const list = userList(room, host);
        for (const s of rooms[room].users.values()) s.emit('user list v2', list);
    });

    sock.on('user info', (...args) => {
        const ack = lastFn(args);
        if (!loggedIn() || !ack) return;
        const name = args[0] && typeof args[0] === 'object' ? String(args[0].user || '') : '';
        const online = findOnline(name);
        const known = online || Object.prototype.hasOwnProperty.call(mochat, name) ||
            Object.prototype.hasOwnProperty.call(ptt, name);
        if (!known) return ack({ text: '找不到使用者 ' + name });
        const shown = online ? online.chatUser.name : name;
        const kinds = { mochat: 'MoChat 會員', guest: '訪客', ptt: 'PTT 使用者', 'ptt-unregistered': 'PTT 使用者（未註冊）' };
        const kind = online ? kinds[online.chatUser.kind] : (mochat[name] ? kinds.mochat : kinds.ptt);
        const g = genders[lower(shown)];
        let text = shown + '\n' + kind + (g ? '，' + (g === 1 ? '男' : '女') : '');
        text += online ? '\n目前在「' + online.chatUser.room + '」' : '\n目前不在線上';
        ack({ text: text, photo: avatarUrl(host, shown) });
    });

    sock.on('disconnect', () => leaveRoom(sock));
}

// ---------------------------------------------------------------------------------------------
// Private messages (chat-service.example)

const tokens = {};      // token -> { user, mode }
const talkUsers = {};   // user -> { pushId, appId, blocked: [names], blockTime, sockets: Set, active }
const messages = [];    // { id, from, to, msg, time, read, received, acked, hiddenFor: Set }
const pushQueue = {};   // pushId -> [{ pushId, from, msg }]

function talkUser(name) {
    if (!talkUsers[name]) {
        talkUsers[name] = { pushId: null, appId: null, blocked: [], blockTime: 0, sockets: new Set(), active: 0 };
    }
    return talkUsers[name];
}

function knownUser(name) {
    return Object.prototype.hasOwnProperty.call(mochat, name) || Object.prototype.hasOwnProperty.call(ptt, name) ||
        Object.prototype.hasOwnProperty.call(talkUsers, name);
}

function passwordMatches(given, plainOrMd5, isMd5) {
    const hash = isMd5 ? plainOrMd5 : md5(plainOrMd5);
    if (given == null) return false;
    return (!isMd5 && String(given) === plainOrMd5) || lower(given) === hash || md5(given) === hash;
}

function bearerUser(req) {
    const m = /^Bearer\s+(\S+)/i.exec(req.headers.authorization || '');
    return m && tokens[m[1]] ? tokens[m[1]].user : null;
}

function toClient(m, forUser) {
    return { id: m.id, from: m.from === forUser ? null : m.from, to: m.to, msg: m.msg, time: m.time, read: m.read };
}

function handleTalkHttp(req, res) {
    const u = new URL(req.url, 'https://chat-service.example');
    const url = u.pathname;
    if (serveAvatar(req, res)) return;
    if (req.method === 'GET' && url.startsWith('/push/')) {
        const id = decodeURIComponent(url.substring(6));
        const list = pushQueue[id] || [];
        delete pushQueue[id];
        return send(res, 200, list);
    }
    if (!url.startsWith('/api/')) return send(res, 404, { error: 'not found' });
    readBody(req).then((buf) => {
        let body = {};
        if (req.method === 'POST') {
            try {
                body = buf.length ? JSON.parse(buf.toString('utf8')) : {};
            } catch (e) {
                return send(res, 400, { error: 'bad request' });
            }
            if (!body || typeof body !== 'object') body = {};
        }
        if (req.method === 'POST' && url === '/api/login') {
            const name = String(body.username || '');
            let ok = false;
            if (body.mode === 1 && Object.prototype.hasOwnProperty.call(mochat, name)) {
                ok = passwordMatches(body.password, mochat[name], true);
            } else if (body.mode === 0 && Object.prototype.hasOwnProperty.call(ptt, name)) {
                ok = passwordMatches(body.password, ptt[name].password, false);
            }
            if (!ok) return send(res, 401, { error: '帳號或密碼錯誤' });
            const token = crypto.randomBytes(16).toString('hex');
            tokens[token] = { user: name, mode: body.mode };
            talkUser(name);
            log('talk: ' + name + ' logged in (mode ' + body.mode + ')');
            return send(res, 200, { token: token });
        }
        const user = bearerUser(req);
        if (!user) return send(res, 401, { error: '登入已過期，請重新登入' });
        const tu = talkUser(user);
        if (req.method === 'POST' && url === '/api/register') {
            if (!body.pushId) return send(res, 400, { error: 'pushId missing' });
            tu.pushId = String(body.pushId);
            tu.appId = body.appId || null;
            log('talk: ' + user + ' registered push id ' + tu.pushId);
            return send(res, 200, {});
        }
        if (req.method === 'POST' && (url === '/api/block' || url === '/api/unblock')) {
            const who = String(body.user || '');
            if (!who) return send(res, 400, { error: 'user missing' });
            const i = tu.blocked.indexOf(who);
            if (url === '/api/block' && i < 0) tu.blocked.push(who);
            if (url === '/api/unblock' && i >= 0) tu.blocked.splice(i, 1);
            tu.blockTime = Date.now();
            return send(res, 200, {});
        }
        if (req.method === 'GET' && url === '/api/blocklist') {
            return send(res, 200, { users: tu.blocked.slice(), syncTime: Date.now() });
        }
        if (req.method === 'GET' && url === '/api/users/search') {
            const name = u.searchParams.get('name') || '';
            if (!knownUser(name)) return send(res, 404, { error: '找不到用戶' });
            return send(res, 200, { id: name, displayName: name, photo: avatarUrl('chat-service.example', name) });
        }
        send(res, 404, { error: 'not found' });
    }, () => send(res, 400, { error: 'bad request' }));
}

function talkConnection(sock) {
    const host = (sock.handshake.headers.host || 'chat-service.example').split(':')[0];
    let user = null;        // set by a valid authenticate
    let begun = false;      // messages are pushed only after begin

    const authed = () => {
        if (user) return true;
        sock.disconnect(true);
        return false;
    };

    sock.on('authenticate', (data) => {
        const t = data && typeof data === 'object' ? tokens[data.token] : null;
        if (!t) {
            log('talk: bad token, disconnecting');
            return sock.disconnect(true);
        }
        user = t.user;
        sock.emit('authenticated');
    });

    sock.on('begin', (...args) => {
        const ack = lastFn(args);
        if (!authed()) return;
        const data = args[0] && typeof args[0] === 'object' ? args[0] : {};
        const tu = talkUser(user);
        if (data.pushId) tu.pushId = String(data.pushId);
        if (data.appId) tu.appId = data.appId;
        if (data.active) tu.active = Date.now();
        begun = true;
        tu.sockets.add(sock);
        log('talk: ' + user + ' began');
        if (ack) ack(null);
    });

    sock.on('active', () => {
        if (authed()) talkUser(user).active = Date.now();
    });

    sock.on('unread messages', () => {
        if (!authed()) return;
        for (const m of messages) {
            if (m.to === user && !m.read && !m.received && !m.hiddenFor.has(user)) {
                sock.emit('query message', toClient(m, user));
            }
        }
    });

    sock.on('message', (...args) => {
        const ack = lastFn(args);
        if (!authed() || !ack) return;
        const data = args[0] && typeof args[0] === 'object' ? args[0] : {};
        const to = String(data.to || '');
        const text = typeof data.message === 'string' ? data.message : '';
        if (!text) return ack('訊息是空的');
        if (!to || to === user || !knownUser(to)) return ack('找不到用戶');
        const m = {
            id: crypto.randomBytes(8).toString('hex'), from: user, to: to, msg: text,
            time: Math.floor(Date.now() / 1000), read: false, received: false, acked: false, hiddenFor: new Set()
        };
        messages.push(m);
        ack(null, toClient(m, user));
        const peer = talkUser(to);
        if (peer.sockets.size > 0) {
            for (const s of peer.sockets) s.emit('message', toClient(m, to));
        } else if (peer.pushId) {
            (pushQueue[peer.pushId] = pushQueue[peer.pushId] || []).push({ pushId: peer.pushId, from: user, msg: text });
        }
    });

    const mark = (flag) => (ids) => {
        if (!authed()) return;
        const set = new Set(Array.isArray(ids) ? ids.map(String) : []);
        for (const m of messages) {
            if (!set.has(m.id)) continue;
            if (flag === 'acked' ? m.from === user : m.to === user) m[flag] = true;
        }
    };
    const markRead = mark('read');
    sock.on('mark as read', (...args) => {
        const ack = lastFn(args);
        markRead(args[0]);
        if (user && ack) ack(null);
    });
    sock.on('mark as received', mark('received'));
    sock.on('mark as acked', mark('acked'));

    sock.on('remove messages', (...args) => {
        const ack = lastFn(args);
        if (!authed()) return;
        const peer = args[0] && typeof args[0] === 'object' ? String(args[0].with || '') : '';
        for (const m of messages) {
            if ((m.from === user && m.to === peer) || (m.from === peer && m.to === user)) m.hiddenFor.add(user);
        }
        if (ack) ack(null);
    });

    sock.on('user photo', (...args) => {
        const ack = lastFn(args);
        if (!authed() || !ack) return;
        const data = args[0] && typeof args[0] === 'object' ? args[0] : {};
        const size = parseInt(data.size, 10) > 0 ? parseInt(data.size, 10) : 32;
        const urls = {};
        for (const name of Array.isArray(data.u) ? data.u : []) urls[name] = avatarUrl(host, String(name), size);
        ack(null, { imageUrls: urls });
    });

    sock.on('disconnect', () => {
        if (user && begun) talkUser(user).sockets.delete(sock);
    });
}

// ---------------------------------------------------------------------------------------------

// The app's socket.io client (Engine.IO 3 protocol) decodes the text of a polling payload as
// UTF-8 held in 8-bit characters; engine.io 3.x writes it as plain text, which that client
// rejects whenever a line holds non-ASCII text. Encode it the way the client reads it.
const eioParser = require('engine.io-parser');
const encodePayload = eioParser.encodePayload;
eioParser.encodePayload = (packets, binary, cb) => encodePayload(packets.map((p) => typeof p.data !== 'string' ? p
    : { type: p.type, data: Buffer.from(p.data, 'utf8').toString('latin1'), options: p.options }), binary, cb);

function start(addr, handler, onConnection, name) {
    const server = https.createServer(tls, handler);
    const io = socketio(server, { serveClient: false });
    io.on('connection', onConnection);
    server.listen(443, addr, () => log(name + ' listening on ' + addr + ':443'));
    server.on('error', (e) => {
        console.error(name + ': ' + e.message);
        process.exit(1);
    });
}

start('127.0.0.2', handleChatHttp, chatConnection, 'chat rooms (messaging.example)');
start('127.0.0.3', handleTalkHttp, talkConnection, 'MoTalk (chat-service.example)');
