// Stand-in for the PTT BBS at ptt.cc (plain telnet, port 443, MS950), used by the app only to
// verify a PTT account (PttClient.login). It is not a BBS: it shows the login screens and a main
// menu, nothing else. Accounts come from the "ptt" section of accounts.json.
// Listens on BBS_HOST:BBS_PORT (default 127.0.0.4:443).
'use strict';

const net = require('net');
const fs = require('fs');
const path = require('path');
const iconv = require('iconv-lite');

const HOST = process.env.BBS_HOST || '127.0.0.4';
const PORT = parseInt(process.env.BBS_PORT || '443', 10);
const accounts = JSON.parse(fs.readFileSync(path.join(__dirname, 'accounts.json'), 'utf8')).ptt || {};

// Telnet
const IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
const BINARY = 0, ECHO = 1, SGA = 3;
const OURS = [BINARY, ECHO, SGA];   // options this side performs (WILL)
const THEIRS = [BINARY];            // options the client may perform (DO)

// Screen: only the escapes the client's TerminalBuffer understands.
const ESC = '\x1b';
const at = (row, col) => ESC + '[' + row + ';' + col + 'H';
const CLEAR = ESC + '[H' + ESC + '[2J';
const PROMPT = '請輸入代號，或以 guest 參觀，或以 new 註冊: ';
const MAX_TRIES = 3;

function welcomeScreen() {
    return CLEAR +
        at(3, 20) + ESC + '[1;33m' + '【 BBS 本機測試站 】' + ESC + '[m' +
        at(5, 12) + '這是 ptt.cc 的替身，只供驗證帳號之用。' +
        at(21, 1) + PROMPT;
}

function mainMenu(registered) {
    const items = [
        '(A)nnounce     【 精華公佈欄 】',
        '(F)avorite     【 我 的 最愛 】',
        '(C)lass        【 分組討論區 】',
        '(M)ail         【 私人信件區 】'
    ];
    if (registered) items.push('(T)alk         【 休閒聊天區 】');
    items.push('(U)ser         【 個人設定區 】');
    items.push('(X)yz          【 系統資訊區 】');
    items.push('(G)oodbye         離開，再見……');
    let s = CLEAR + ESC + '[1;37;44m' + '【主功能表】' + '                    ' + '本機測試站' + ESC + '[K' + ESC + '[m';
    items.forEach((item, i) => { s += at(12 + i, 21) + item; });
    return s + at(24, 1) + ESC + '[7m' + ' 主功能表 ' + ESC + '[m' + ESC + '[K' + at(12, 19);
}

function session(socket) {
    const ours = {}, theirs = {};            // options in force, per side
    const offered = new Set(OURS), asked = new Set(THEIRS);   // our requests not yet answered
    let state = 'user';                      // user, password, anykey, main
    let tel = 0;                             // 0 data, 1 after IAC, 2 option byte, 3 in SB, 4 IAC in SB
    let cmd = 0;
    let line = [];
    let user = '';
    let tries = 0;

    const send = (text) => { if (!socket.destroyed) socket.write(iconv.encode(text, 'cp950')); };
    const sendRaw = (bytes) => { if (!socket.destroyed) socket.write(Buffer.from(bytes)); };

    // Answers as RFC 854 asks: a request gets an answer only when it changes something, and
    // the answer to one of our own offers gets none.
    function negotiate(command, option) {
        const local = command === DO || command === DONT;   // about what this side performs
        const table = local ? ours : theirs;
        const pending = local ? offered : asked;
        const yes = local ? WILL : DO, no = local ? WONT : DONT;
        const answered = pending.delete(option);
        if (command === DO || command === WILL) {
            if (!(local ? OURS : THEIRS).includes(option)) {
                sendRaw([IAC, no, option]);
            } else if (!table[option]) {
                table[option] = true;
                if (!answered) sendRaw([IAC, yes, option]);
            }
        } else if (table[option]) {
            table[option] = false;
            if (!answered) sendRaw([IAC, no, option]);
        }
    }

    function onLine(text) {
        if (state === 'user') {
            user = text.trim();
            if (!user) {
                send('\r\n' + at(21, 1) + ESC + '[K' + PROMPT);
            } else if (user === 'guest' || user === 'new') {
                send(CLEAR + at(20, 1) + '本站不開放參觀與註冊。' + at(21, 1) + PROMPT);
            } else {
                state = 'password';
                send(at(22, 1) + '請輸入您的密碼: ');
            }
        } else if (state === 'password') {
            const account = accounts[user];
            if (account && account.password === text) {
                state = 'anykey';
                send(at(23, 1) + '密碼正確！ 開始登入系統...' +
                    at(24, 1) + ESC + '[1;37;44m' + '                        請按任意鍵繼續                        ' + ESC + '[m');
            } else if (++tries >= MAX_TRIES) {
                send(CLEAR + at(20, 1) + '密碼不對或無此帳號！' + at(21, 1) + '錯誤次數太多，請稍後再來。\r\n');
                socket.end();
            } else {
                state = 'user';
                send(CLEAR + at(19, 1) + '密碼不對或無此帳號！請檢查大小寫及有無輸入錯誤。' +
                    at(20, 1) + '請重新輸入。' + at(21, 1) + PROMPT);
            }
        }
    }

    // Data bytes after the telnet commands are taken out.
    function onData(bytes) {
        if (state === 'anykey' || state === 'main') {
            // as a BBS does, each key on the main menu is answered with the menu drawn again
            if (bytes.length) {
                state = 'main';
                send(mainMenu(accounts[user].registered));
            }
            return;
        }
        let echo = [];                  // the name is echoed, the password is not
        const flush = () => { if (echo.length) sendRaw(echo); echo = []; };
        for (const b of bytes) {
            if (b === 13) {
                const text = iconv.decode(Buffer.from(line), 'cp950');
                line = [];
                flush();
                onLine(text);
            } else if (b === 10 || b === 0) {
                // CR LF and CR NUL end a line at the CR
            } else if (b === 8 || b === 127) {
                if (line.length) {
                    line.pop();
                    if (state === 'user') echo.push(8, 32, 8);
                }
            } else if (b >= 32) {
                line.push(b);
                if (state === 'user') echo.push(b);
            }
        }
        flush();
    }

    socket.on('data', (chunk) => {
        const data = [];
        for (const b of chunk) {
            if (tel === 0) {
                if (b === IAC) tel = 1; else data.push(b);
            } else if (tel === 1) {
                if (b === IAC) { data.push(b); tel = 0; }
                else if (b === WILL || b === WONT || b === DO || b === DONT) { cmd = b; tel = 2; }
                else if (b === SB) tel = 3;
                else tel = 0;
            } else if (tel === 2) {
                negotiate(cmd, b);
                tel = 0;
            } else if (tel === 3) {
                if (b === IAC) tel = 4;
            } else {
                tel = b === SE ? 0 : 3;
            }
        }
        onData(data);
    });
    socket.on('error', () => {});
    socket.setTimeout(10 * 60 * 1000, () => socket.destroy());

    // Offer what a BBS offers, then show the first screen.
    const offer = [];
    OURS.forEach((o) => offer.push(IAC, WILL, o));
    THEIRS.forEach((o) => offer.push(IAC, DO, o));
    sendRaw(offer);
    send(welcomeScreen());
}

net.createServer(session).listen(PORT, HOST, () => {
    console.log('bbs stand-in listening on ' + HOST + ':' + PORT);
});
