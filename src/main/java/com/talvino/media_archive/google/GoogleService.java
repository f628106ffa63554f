/*
 * Reads and changes the signed-in user's Google Drive and mirrors Drive items into stored files.
 * Each public call builds a new Drive client from the user's OAuth2 access token. It then pages
 * through folders, creates the upload folder, or walks a folder tree recursively through saveTree.
 * saveFile stores each item, downloads its thumbnail into the files folder and points the preview
 * URL at it. Every query that can span pages goes through list, which follows next-page tokens to
 * the end. The account comes from AuthService, so each call needs an authenticated request on the
 * current thread.
 */
package com.talvino.media_archive.google;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.talvino.media_archive.model.Account;
import com.talvino.media_archive.model.FolderList;
import com.talvino.media_archive.repository.FileRepository;
import com.talvino.media_archive.service.AuthService;
import com.talvino.media_archive.service.FileService;
import com.talvino.media_archive.util.FileUtil;
import com.talvino.media_archive.util.HashCalculator;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.stereotype.Service;

/**
 * Google Drive of the signed-in user, with the user's access token
 */
@Service
public class GoogleService {

    /**
     * Drive's MIME type for folders, used both to filter queries and to decide whether saveTree
     * descends into an item.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Fields fetched for each item, so that saveFile has the name, type, parents and thumbnail
     * link without a second request.
     */
    private static final String FIELDS = "id, name, mimeType, parents, thumbnailLink";
    /**
     * One transport shared by every Drive client that getDrive builds.
     */
    private final HttpTransport transport = new ApacheHttpTransport();

    /**
     * Base URL of the Drive API, read from configuration rather than fixed in code.
     */
    @Value("${google.driveRootUrl}")
    private String driveRootUrl;
    /**
     * Prefix of the preview URLs stored on files.
     */
    @Value("${server.serverDomain}")
    private String serverDomain;
    /**
     * Local directory where thumbnails are written, each named by its SHA-256 hash.
     */
    @Value("${filesFolder}")
    private String folder;
    @Autowired
    private OAuth2AuthorizedClientService authorizedClientService;
    @Autowired
    private AuthService authService;
    @Autowired
    private FileService fileService;
    @Autowired
    private FileRepository fileRepository;

    /**
     * Returns one page of non-trashed folders directly under parent, or under the Drive root when
     * parent is null; a null token asks for the first page. Only id and name are fetched, and the
     * LinkedHashMap keeps Drive's order. Passing the returned token back gives the next page; the
     * test expects 100 folders first and 1 next when there are 101.
     */
    public FolderList getFolders(String nextPageToken, String parent) throws IOException {
        FileList fileList = getDrive().files().list()
                .setQ("'" + (parent == null ? "root" : parent) + "' in parents and mimeType = '" + FOLDER + "' and trashed = false")
                .setPageToken(nextPageToken).setFields("nextPageToken, files(id, name)").execute();
        Map<String, String> folders = new LinkedHashMap<>();
        fileList.getFiles().forEach(folder -> folders.put(folder.getId(), folder.getName()));
        FolderList folderList = new FolderList();
        folderList.setFolders(folders);
        folderList.setNextPageToken(fileList.getNextPageToken());
        return folderList;
    }

    /**
     * Creates a folder named "Media archive upload" in the Drive root and returns only its id.
     * Each call makes another folder.
     */
    public String createNewFolder() throws IOException {
        File folder = new File().setName("Media archive upload").setMimeType(FOLDER).setParents(List.of("root"));
        return getDrive().files().create(folder).setFields("id").execute().getId();
    }

    /**
     * Imports the account's archive folder and everything below it. The account's directory must
     * already hold a Drive id, because that item is fetched first to start the walk.
     */
    public void saveFilesFromDirectory() throws IOException {
        Drive drive = getDrive();
        Account account = authService.getLoggedInAccount();
        saveTree(drive, drive.files().get(account.getDirectory()).setFields(FIELDS).execute(), account);
    }

    /**
     * Returns fileId followed by the ids of all its descendants, depth first, by asking Drive for
     * the children of each id in turn. The MIME type is not checked, so every id, files included,
     * costs one list query, and that query comes back empty for a file.
     */
    public List<String> getFiles(String fileId) throws IOException {
        List<String> ids = new ArrayList<>(List.of(fileId));
        for (File child : list(getDrive(), "'" + fileId + "' in parents")) {
            ids.addAll(getFiles(child.getId()));
        }
        return ids;
    }

    /**
     * Refreshes the stored copy of one Drive item and its thumbnail, leaving its children alone.
     */
    public void updateFile(String fileId) throws IOException {
        Drive drive = getDrive();
        saveFile(drive, drive.files().get(fileId).setFields(FIELDS).execute(), authService.getLoggedInAccount());
    }

    /**
     * Saves each non-trashed item directly under folderId that was modified after since, plus the
     * whole subtree of each such folder. It returns how many items were saved; for example, one
     * changed folder holding two files counts 3.
     */
    public int checkUpdate(String folderId, Instant since) throws IOException {
        Drive drive = getDrive();
        Account account = authService.getLoggedInAccount();
        int count = 0;
        for (File driveFile : list(drive, "'" + folderId + "' in parents and trashed = false and modifiedTime > '" + since + "'")) {
            count += saveTree(drive, driveFile, account);
        }
        return count;
    }

    /**
     * Moves each listed file into the account's upload folder, in Drive and in storage. The file
     * must be stored and owned by the signed-in account, compared by email address; if not,
     * orElseThrow throws NoSuchElementException and the remaining ids are not processed.
     */
    public void moveToUploadDirectory(List<String> ids) throws IOException {
        Drive drive = getDrive();
        String uploadFolder = authService.getLoggedInAccount().getUploadFolder();
        for (String id : ids) {
            var file = fileRepository.findById(id).filter(found -> found.getAccount().getEmailAddress()
                    .equals(authService.getLoggedInAccount().getEmailAddress())).orElseThrow();
            // Null metadata means only the parents change; all current parents, comma-joined, are
            // removed in the same request that adds the upload folder.
            drive.files().update(id, null).setAddParents(uploadFolder)
                    .setRemoveParents(String.join(",", file.getParents())).execute();
            // Stored parents are set to match Drive, so that listings by parent find the file in
            // the upload folder.
            file.setParents(List.of(uploadFolder));
            fileService.saveFile(file);
        }
    }

    /**
     * Saves driveFile and then, if it is a folder, each non-trashed child recursively, returning
     * how many items were saved, itself included. For a folder holding one subfolder that holds
     * one file: 1 + (1 + 1) = 3.
     */
    private int saveTree(Drive drive, File driveFile, Account account) throws IOException {
        saveFile(drive, driveFile, account);
        int count = 1;
        if (FOLDER.equals(driveFile.getMimeType())) {
            for (File child : list(drive, "'" + driveFile.getId() + "' in parents and trashed = false")) {
                count += saveTree(drive, child, account);
            }
        }
        return count;
    }

    /**
     * Upserts the stored record. Name, type, parents and account are overwritten from Drive, while
     * fields not set here, such as tags, keep their stored values.
     */
    private void saveFile(Drive drive, File driveFile, Account account) throws IOException {
        var file = fileRepository.findById(driveFile.getId()).orElseGet(com.talvino.media_archive.model.File::new);
        file.setId(driveFile.getId());
        file.setName(driveFile.getName());
        file.setMimeType(driveFile.getMimeType());
        file.setParents(driveFile.getParents());
        file.setAccount(account);
        // Items without a thumbnail link keep any preview they already had.
        if (driveFile.getThumbnailLink() != null) {
            // Built from the Drive client's request factory, so the download carries the user's
            // bearer token.
            byte[] bytes = drive.getRequestFactory().buildGetRequest(new GenericUrl(driveFile.getThumbnailLink()))
                    .execute().getContent().readAllBytes();
            // Naming the file by the hash of its content means identical thumbnails share one
            // file, and writing it again changes nothing.
            String hash = HashCalculator.getSHA256String(bytes);
            FileUtils.writeByteArrayToFile(FileUtil.getFile(hash, folder), bytes);
            // The URL carries both the hash and the Drive id; the test expects 404 when the id is
            // swapped for another.
            file.setPreview(serverDomain + "/preview/" + hash + "/" + driveFile.getId());
        }
        fileService.saveFile(file);
    }

    /**
     * Collects every page of a query. A null token asks for the first page, and the loop ends when
     * Drive returns no next token, so three pages take three requests.
     */
    private List<File> list(Drive drive, String query) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            FileList fileList = drive.files().list().setQ(query).setPageToken(pageToken)
                    .setFields("nextPageToken, files(" + FIELDS + ")").execute();
            files.addAll(fileList.getFiles());
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /**
     * Looks up the Google access token stored for the current authentication's name and builds a
     * client whose every request sends it as a bearer header. The token is fixed when the client
     * is built.
     */
    private Drive getDrive() {
        String token = authorizedClientService.loadAuthorizedClient("google",
                SecurityContextHolder.getContext().getAuthentication().getName()).getAccessToken().getTokenValue();
        return new Drive.Builder(transport, GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(driveRootUrl).setApplicationName("media_archive").build();
    }
}
