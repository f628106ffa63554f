/*
 * REST endpoints that join the logged-in account from AuthService with GoogleService and the Mongo
 * repositories. Listing and search read File documents scoped to the account's email. Choosing a
 * work directory stores it on the account, creates an upload folder and imports the files. The
 * update endpoint replays pending UpdateRecords, written by the notification webhook, against
 * Google and the local store, and deletes each record once it is handled. Tag edits are checked
 * against the caller's ownership before anything is saved.
 */
package com.talvino.media_archive.service;

import com.talvino.media_archive.dto.AccountDto;
import com.talvino.media_archive.dto.FileDto;
import com.talvino.media_archive.dto.FileListDto;
import com.talvino.media_archive.dto.FolderListDto;
import com.talvino.media_archive.google.GoogleService;
import com.talvino.media_archive.model.Account;
import com.talvino.media_archive.model.File;
import com.talvino.media_archive.model.FolderList;
import com.talvino.media_archive.model.UpdateRecord;
import com.talvino.media_archive.repository.AccountRepository;
import com.talvino.media_archive.repository.FileRepository;
import com.talvino.media_archive.repository.UpdateRecordRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for AJAX requests.
 * 1)'/folders' sends the folders of your google account
 * 2)'/directory' GET sends the files from the target directory page by page
 *   'directory' POST saves the target directory
 * 3)'/userInfo' sends the logged-in user info
 * 4)'/update' POST request for updating the directory after changes in the google directory
 * 5)'/move' moves files to the upload directory
 * 6)'/find' returns a list of files with the specified tags and/or name
 * 7)'/add' adds one or more tags to the file
 */
@RestController
@RequestMapping("/")
public class RestService {

    private static final Logger LOG = LoggerFactory.getLogger(RestService.class);
    /**
     * The directory query and the page-count arithmetic both use this page size, so they must
     * change together.
     */
    private static final int PAGE_SIZE = 10;

    @Autowired
    private GoogleService googleService;
    @Autowired
    private FileRepository fileRepository;
    @Autowired
    private AuthService authService;
    @Autowired
    private AccountRepository accountRepository;
    @Autowired
    private UpdateRecordRepository updateRecordRepository;


    @GetMapping("/folders")
    public FolderListDto getFolders(@RequestParam(required = false) String nextPageToken,
                                    @RequestParam(required = false) String parent) throws IOException {
        // Both parameters are optional and passed through unchanged, so paging and the choice of
        // parent are left to GoogleService.
        FolderList folders = googleService.getFolders(nextPageToken, parent);
        return new FolderListDto(folders);
    }

    @GetMapping("/directory")
    public FileListDto getFiles(@RequestParam(required = false) Integer page, @RequestParam String parent) {
        Account account = authService.getLoggedInAccount();
        // A missing page parameter means the first page, because PageRequest is zero-based.
        page = page == null ? 0 : page;
        Pageable pageWithElements = PageRequest.of(page, PAGE_SIZE);
        List<File> files = fileRepository.findByAccountAndParents(account.getEmailAddress(), parent, pageWithElements);
        int count = fileRepository.countByAccountAndParent(account.getEmailAddress(), parent);
        // This is ceiling division of count by PAGE_SIZE. For example, 25 files give 24/10+1 = 3
        // pages and 10 files give 1 page. With 0 files, -1/10 truncates toward zero, so the result
        // is 0+1 = 1 and an empty folder still reports one page.
        int totalPages = (count - 1) / PAGE_SIZE + 1;
        return new FileListDto(files, totalPages);
    }

    @PostMapping("/directory")
    public String postWorkDirectory(@RequestParam String folderId) throws IOException {
        Account account = authService.getLoggedInAccount();
        // The account is saved with the new directory and upload folder before
        // saveFilesFromDirectory runs; that call gets no arguments here.
        account.setDirectory(folderId);
        account.setUploadFolder(googleService.createNewFolder());
        accountRepository.save(account);
        googleService.saveFilesFromDirectory();
        return account.getUploadFolder();
    }

    @GetMapping("/userInfo")
    public AccountDto getUserInfo() {
        Account account = authService.getLoggedInAccount();
        return new AccountDto(account);
    }

    @PostMapping("/update")
    public void update() throws IOException {
        Account account = authService.getLoggedInAccount();
        // Only records whose embedded account has this user's email are matched, so records saved
        // with a null account are not returned by this query.
        List<UpdateRecord> updateRecords = updateRecordRepository.findByAccount(account.getEmailAddress());
        LOG.info("Records : {}", updateRecords.size());
        for (UpdateRecord updateRecord : updateRecords) {
            String type = updateRecord.getType();
            // A trash record gets a list of ids for the record's file from Google and removes each
            // one from the local store.
            if (type.equals("trash")) {
                List<String> fileIds = googleService.getFiles(updateRecord.getFileId());
                for (String id : fileIds) {
                    fileRepository.deleteById(id);
                }
                LOG.info("Deleted : {}", fileIds.size());
            } else if (type.equals("properties")) {
                googleService.updateFile(updateRecord.getFileId());
                LOG.info("File was updated.");
            } else {
                // All other types reach checkUpdate; the notification controller produces these as
                // 'children' or 'untrash'. The creation date passed along is the one that
                // controller set ten minutes before the notification arrived.
                int count = googleService.checkUpdate(updateRecord.getFileId(), updateRecord.getCreationDate());
                LOG.info("Added : {}", count);
            }
            // A record is deleted only after its handler returns. If a Google call throws
            // IOException, the loop stops, and this record and the later ones stay for the next
            // update call.
            updateRecordRepository.delete(updateRecord);
        }
    }

    @PostMapping("/move")
    public void moveFilesToUploadDirectory(@RequestBody List<String> ids) throws IOException {
        googleService.moveToUploadDirectory(ids);
    }

    @PostMapping("/find")
    public FileListDto find(@RequestBody HashMap<String, String> tags,
                            @RequestParam(required = false) String name) {
        Account account = authService.getLoggedInAccount();
        // the name is matched literally, not as a regular expression
        String regexp = name == null ? ".*" : ".*" + Pattern.quote(name) + ".*";
        List<File> files = fileRepository.findByName(account.getEmailAddress(), regexp);
        // Tag filtering runs in memory: a file is kept only if each requested key maps to an equal
        // value in its tags. An empty body therefore keeps every file that matched by name.
        List<File> filteredList = files.stream()
                .filter(file -> file.getTags().entrySet().containsAll(tags.entrySet()))
                .collect(Collectors.toList());
        // Search results are not paged, so the whole filtered list goes back as a single page.
        int pages = 1;
        return new FileListDto(filteredList, pages);
    }

    @PostMapping("/add")
    public ResponseEntity<FileDto> addTags(@RequestBody HashMap<String, Object> tags, @RequestParam String id) {
        // The file is kept only if it belongs to the logged-in account. A missing id and a file
        // owned by another account both end in a 400 with no body.
        Optional<File> fileOptional = fileRepository.findById(id).filter(file -> file.getAccount().getEmailAddress()
                .equals(authService.getLoggedInAccount().getEmailAddress()));
        if (fileOptional.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        File file = fileOptional.get();
        // The tags from the body go to File.addTags, and the saved file is returned as a FileDto.
        file.addTags(tags);
        fileRepository.save(file);
        return new ResponseEntity<>(new FileDto(file), HttpStatus.OK);
    }

}
