/*
 * End-to-end tests that run the application on its fixed port and call it over HTTP, while
 * creating and changing items directly through the Drive API at localhost:8082 and reading results
 * back from the repositories. One client keeps cookies and follows the OAuth2 login redirects, so
 * its later calls carry the session; the other keeps no cookies and acts as an anonymous caller.
 * importArchive builds a small Drive tree, signs in and chooses that tree as the archive. Tests
 * that count records use fresh UUID names or clear the records first.
 */
package com.talvino.media_archive;

import static java.net.http.HttpRequest.BodyPublishers.noBody;
import static java.net.http.HttpRequest.BodyPublishers.ofString;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvino.media_archive.model.Account;
import com.talvino.media_archive.model.File;
import com.talvino.media_archive.repository.AccountRepository;
import com.talvino.media_archive.repository.FileRepository;
import com.talvino.media_archive.repository.UpdateRecordRepository;
import com.talvino.media_archive.util.HashCalculator;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

/**
 * The REST calls through the running program and the stand-ins that stubs/start.sh starts
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestPropertySource(locations = "file:stubs/application-stubs.properties")
class MediaArchiveApplicationTests {

    /**
     * Drive files endpoint used by create and drive, which call it directly rather than through
     * the application.
     */
    private static final String DRIVE = "http://localhost:8082/drive/v3/files";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String EMAIL = "user@example.com";
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient anonymous = HttpClient.newHttpClient();
    /**
     * Keeps the session cookie, so after signIn every request through this client is
     * authenticated.
     */
    private final HttpClient user = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Drive ids set by importArchive: archive holds sub, photo.jpg and notes.txt, sub holds
     * video.mp4, and upload is the new upload folder.
     */
    private String archive, sub, photo, video, text, upload;

    @Autowired
    private AccountRepository accountRepository;
    @Autowired
    private FileRepository fileRepository;
    @Autowired
    private UpdateRecordRepository updateRecordRepository;

    /**
     * Anonymous calls are redirected to the front end's login page, to Google authorization or to
     * /login. Two sign-ins must leave one account, and a signed-in call to / redirects to the
     * front end and sets a session cookie.
     */
    @Test
    void signInRedirectsAndUserInfo() throws Exception {
        assertEquals("http://localhost:3000/mediaarchive_login", location(send(anonymous, "GET", "/", null)));
        assertEquals("http://localhost:8080/oauth2/authorization/google", location(send(anonymous, "GET", "/login", null)));
        assertEquals("http://localhost:8080/login", location(send(anonymous, "GET", "/userInfo", null)));
        signIn();
        signIn();
        assertEquals(1, accountRepository.count());
        assertEquals("Archive User", json(send(user, "GET", "/userInfo", null)).get("name").asText());
        HttpResponse<String> response = send(user, "GET", "/", null);
        assertEquals("http://localhost:3000/mediaarchive", location(response));
        assertTrue(response.headers().firstValue("Set-Cookie").orElseThrow().startsWith("JSESSIONID="));
    }

    /**
     * Creates 101 folders and one text file under a new parent. The first page holds 100 folders
     * and the next page the remaining one, so the text file is filtered out, and a listing with no
     * parent shows the new parent under the root.
     */
    @Test
    void foldersPageByPage() throws Exception {
        String parent = create("parent", FOLDER, "root", null);
        for (int i = 0; i <= 100; i++) {
            create("folder", FOLDER, parent, null);
        }
        create("not a folder", "text/plain", parent, null);
        signIn();
        JsonNode first = json(send(user, "GET", "/folders?parent=" + parent, null));
        String next = "/folders?parent=" + parent + "&nextPageToken=" + first.get("nextPageToken").asText();
        assertEquals(100, first.get("folders").size());
        assertEquals(1, json(send(user, "GET", next, null)).get("folders").size());
        assertTrue(json(send(user, "GET", "/folders", null)).get("folders").has(parent));
    }

    /**
     * After import, the upload folder exists in Drive, the account's directory is the archive, the
     * video keeps sub as its parent, and the text file has no preview. The photo's preview URL
     * holds the thumbnail hash, and the preview is served without signing in, or gives 404 for a
     * wrong id or a malformed path.
     */
    @Test
    void choosingTheArchiveFolderImportsAllBelowIt() throws Exception {
        importArchive();
        assertEquals(FOLDER, drive("GET", "/" + upload, null).get("mimeType").asText());
        assertEquals(archive, accountRepository.findByEmailAddress(EMAIL).orElseThrow().getDirectory());
        assertEquals(List.of(sub), file(video).getParents());
        assertNull(file(text).getPreview());
        // create makes each item's content its own name, so the thumbnail's bytes are the text
        // "thumbnail".
        String hash = HashCalculator.getSHA256String("thumbnail".getBytes());
        assertEquals("http://localhost:8080/preview/" + hash + "/" + photo, file(photo).getPreview());
        assertEquals("thumbnail", Files.readString(Path.of("files", hash)));
        String preview = file(video).getPreview();
        assertEquals("thumbnail", send(anonymous, "GET", preview, null).body());
        assertEquals(404, send(anonymous, "GET", preview.replace(video, "unknown"), null).statusCode());
        assertEquals(404, send(anonymous, "GET", "/preview/short", null).statusCode());
    }

    /**
     * Stores 11 files straight into the repository under a random parent, plus decoys that differ
     * in owner, name or tags, then checks paging, search and tagging through the API.
     */
    @Test
    void browseFindAndTag() throws Exception {
        String name = UUID.randomUUID().toString();
        for (int i = 0; i <= 10; i++) {
            save(name + i, name + " A.B", name, EMAIL, Map.of("kind", "cat", "year", "2020"));
        }
        save(name + "other", name + " a.b", name, "other@example.com", Map.of("kind", "cat", "year", "2020"));
        save(name + "x", name + " axb", "parent", EMAIL, Map.of("kind", "cat", "year", "2020"));
        save(name + "y", name + " a.b", "parent", EMAIL, Map.of("kind", "cat"));
        signIn();
        // page=1 is the second page, and 11 files give two pages with one file on the last, so
        // pages hold 10 files and are numbered from zero.
        JsonNode page = json(send(user, "GET", "/directory?page=1&parent=" + name, null));
        assertEquals(2, page.get("totalPages").asInt());
        assertEquals(1, page.get("files").size());
        String tags = "{\"kind\":\"cat\",\"year\":\"2020\"}";
        // Finds exactly the 11 "A.B" files. The other owner's file, the "axb" one and the one
        // without a year are left out, so case is ignored, the dot is literal and every given tag
        // must match.
        assertEquals(11, json(send(user, "POST", "/find?name=" + name + "%20a.b", tags)).get("files").size());
        // Adding year keeps the existing kind tag, and the response body is the updated file.
        JsonNode tagged = json(send(user, "POST", "/add?id=" + name + "y", "{\"year\":\"2020\"}"));
        assertEquals("cat", tagged.get("tags").get("kind").asText());
        assertEquals(Map.of("kind", "cat", "year", "2020"), file(name + "y").getTags());
        // An unknown id and a file owned by another account are both rejected with 400.
        assertEquals(400, send(user, "POST", "/add?id=unknown", "{}").statusCode());
        assertEquals(400, send(user, "POST", "/add?id=" + name + "other", "{}").statusCode());
    }

    /**
     * Moving the photo makes the upload folder its first parent in Drive and its only parent in
     * storage.
     */
    @Test
    void moveIntoTheUploadFolder() throws Exception {
        importArchive();
        send(user, "POST", "/move", "[\"" + photo + "\"]");
        assertEquals(upload, drive("GET", "/" + photo, null).get("parents").get(0).asText());
        assertEquals(List.of(upload), file(photo).getParents());
    }

    /**
     * Sends each notification twice. Children changes of a folder and property changes of a file
     * are each recorded once, for the signed-in account, while content changes are not recorded.
     */
    @Test
    void notificationsRecordedOnce() throws Exception {
        importArchive();
        for (int i = 0; i < 2; i++) {
            notify("", "update", "children", sub);
            notify("", "update", "content", sub);
            notify("/video", "update", "properties", video);
        }
        var records = updateRecordRepository.findByFileIdAndType(sub, "children");
        assertEquals(EMAIL, records.get(0).getAccount().getEmailAddress());
        assertEquals(1, records.size());
        assertTrue(updateRecordRepository.findByFileIdAndType(sub, "content").isEmpty());
        assertEquals(1, updateRecordRepository.findByFileIdAndType(video, "properties").size());
    }

    /**
     * Trashes sub, renames the photo and adds a file in Drive, then sends a notification for each
     * change. One /update call must remove sub and the video inside it, rename the stored photo,
     * import the new file and leave no records for the account.
     */
    @Test
    void updateAppliesEachRecordAndDeletesIt() throws Exception {
        // Clears records left by other tests, so only these three notifications are applied.
        updateRecordRepository.deleteAll();
        importArchive();
        drive("PATCH", "/" + sub, "{\"trashed\":true}");
        drive("PATCH", "/" + photo, "{\"name\":\"renamed.jpg\"}");
        String added = create("added.png", "image/png", archive, null);
        notify("", "trash", null, sub);
        notify("", "update", "children", archive);
        notify("/video", "update", "properties", photo);
        assertEquals(200, send(user, "POST", "/update", null).statusCode());
        assertNull(file(sub));
        assertNull(file(video));
        assertEquals("renamed.jpg", file(photo).getName());
        assertNotNull(file(added));
        assertTrue(updateRecordRepository.findByAccount(EMAIL).isEmpty());
    }

    /**
     * Creates a thumbnail item under a parent "none", then the archive tree; photo and video point
     * their thumbnailLink at the thumbnail's media URL. After signing in, choosing the archive
     * returns the new upload folder's id as the response body.
     */
    private void importArchive() throws Exception {
        // alt=media asks Drive for the item's content rather than its metadata.
        String thumbnail = DRIVE + "/" + create("thumbnail", "image/png", "none", null) + "?alt=media";
        archive = create("archive", FOLDER, "root", null);
        sub = create("sub", FOLDER, archive, null);
        photo = create("photo.jpg", "image/jpeg", archive, thumbnail);
        video = create("video.mp4", "video/mp4", sub, thumbnail);
        text = create("notes.txt", "text/plain", archive, null);
        signIn();
        upload = send(user, "POST", "/directory?folderId=" + archive, null).body();
    }

    /**
     * Follows Location headers from /login through the OAuth2 redirects until one leads to the
     * front end at localhost:3000. A response without a Location header throws and fails the test.
     */
    private void signIn() throws Exception {
        String url = "/login";
        while (!url.startsWith("http://localhost:3000")) {
            url = location(send(user, "GET", url, null));
        }
    }

    /**
     * Writes a File straight to the repository, without Drive. Its account is a new object with
     * only the email set, embedded in the file.
     */
    private void save(String id, String name, String parent, String emailAddress, Map<String, Object> tags) {
        Account account = new Account();
        account.setEmailAddress(emailAddress);
        File file = new File();
        file.setId(id);
        file.setName(name);
        file.setParents(List.of(parent));
        file.setAccount(account);
        file.addTags(tags);
        fileRepository.save(file);
    }

    /**
     * Null when no file with this id is stored.
     */
    private File file(String id) {
        return fileRepository.findById(id).orElse(null);
    }

    /**
     * Posts to /notification plus path without a session, sending Google push headers: the
     * resource state, the kinds of change and the resource URI naming the item.
     */
    private void notify(String path, String state, String changed, String id) throws Exception {
        send(anonymous, "POST", "/notification" + path, null, "x-goog-resource-state", state, "x-goog-changed",
                changed == null ? "" : changed, "x-goog-resource-uri", "https://www.googleapis.com/drive/v3/files/" + id + "?v=3");
    }

    /**
     * Creates a Drive item with the given name, type and single parent, with its name as content,
     * and returns the new id.
     */
    private String create(String name, String mimeType, String parent, String thumbnailLink) throws Exception {
        ObjectNode file = mapper.createObjectNode().put("name", name).put("mimeType", mimeType).put("content", name);
        file.putArray("parents").add(parent);
        if (thumbnailLink != null) {
            file.put("thumbnailLink", thumbnailLink);
        }
        return drive("POST", "", file.toString()).get("id").asText();
    }

    /**
     * Calls the Drive API directly with a bearer token, not through the application.
     */
    private JsonNode drive(String method, String path, String body) throws Exception {
        return json(send(anonymous, method, DRIVE + path, body, "Authorization", "Bearer valid-token"));
    }

    /**
     * Relative URLs resolve against the application at localhost:8080, while absolute ones such as
     * the Drive URL stay as they are. headers are name-value pairs, and every request is sent as
     * JSON.
     */
    private HttpResponse<String> send(HttpClient client, String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:8080").resolve(url))
                .header("Content-Type", "application/json").method(method, body == null ? noBody() : ofString(body));
        // Builder.headers throws on an empty argument list, so it is called only when headers were
        // given.
        return client.send(headers.length == 0 ? request.build() : request.headers(headers).build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode json(HttpResponse<String> response) throws Exception {
        return mapper.readTree(response.body());
    }

    private String location(HttpResponse<String> response) {
        return response.uri().resolve(response.headers().firstValue("Location").orElseThrow()).toString();
    }
}
