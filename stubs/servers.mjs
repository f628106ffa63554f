// Stand-ins for Google sign-in (oauth2-mock-server, localhost:8081) and Google Drive (google-drive-mock, localhost:8082).
// The sign-in stand-in signs in one user and hands out the access token that the Drive stand-in accepts.
import { OAuth2Server } from 'oauth2-mock-server';
import drive from 'google-drive-mock';
import express from 'express';

const signIn = new OAuth2Server();
await signIn.issuer.keys.generate('RS256');
signIn.service.on('beforeResponse', (response) => { response.body.access_token = 'valid-token'; });
signIn.service.on('beforeUserinfo', (response) => {
    response.body = { sub: 'archive-user', email: 'user@example.com', name: 'Archive User' };
});
await signIn.start(8081, 'localhost');

// Drive sends a file's version as a string, as the Java client reads it
const app = express();
app.use((req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => json(JSON.parse(JSON.stringify(body, (key, value) => key === 'version' ? String(value) : value)));
    next();
});
app.use(drive.createApp());
app.listen(8082, 'localhost');
