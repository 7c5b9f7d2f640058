// Stand-in for the speed test's socket.io echo server (port 9011), written from the app's
// SocketIOTester/SocketIOClient for local runs and tests; not the real server.
//
// socket.io 4 (the app's client library, io.socket:socket.io-client 2.x, speaks this protocol).
// Every "ECHO" event is sent back as "ECHO" with the same arguments. Nothing is sent on connect:
// the tester starts sending once connected and counts any other incoming event as malformed.
//
// Run by standin.speedtest.SocketIoEcho: node echo.js PORT [--exit-with-stdin], listening on
// 127.0.0.1 (npm install --prefix stubs/socketio-echo first). With --exit-with-stdin it also ends
// when its standard input closes, so a parent process that dies does not leave it running.
'use strict';
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.argv[2]);
const host = '127.0.0.1';

const server = http.createServer();
const io = new Server(server, { serveClient: false });
io.on('connection', (socket) => {
  socket.on('ECHO', (...data) => {
    socket.emit('ECHO', ...data);
  });
});
server.on('error', (e) => {
  console.error('socket.io echo: ' + e.message);
  process.exit(1);
});
server.listen(port, host, () => console.log('socket.io echo on ' + host + ':' + server.address().port));

if (process.argv.includes('--exit-with-stdin')) {
  process.stdin.on('end', () => process.exit(0));
  process.stdin.resume();
}
