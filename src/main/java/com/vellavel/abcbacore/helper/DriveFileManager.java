/*
 * Uploads content named by a DriveApiManager.Uri to a slash-separated folder path under the Drive
 * root, passing every Drive call to the wrapped DriveApiManager. uploadFile first walks the path
 * with getOrCreateFolders, finding or creating each folder in turn. updateOrCreateFile then either
 * rewrites a same-named file in the last folder or creates it there. A null at the folder step
 * ends the walk, and uploadFile then logs and returns null.
 */
package com.vellavel.abcbacore.helper;

import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;

import java.io.File;

public class DriveFileManager {

    public DriveFileManager(DriveApiManager iDriveApiManager) {
        _driveApiManager = iDriveApiManager;
    }

    public DriveApiManager getDriveApiManager() {
        return _driveApiManager;
    }

    public DriveApiManager.Uri getUri(android.net.Uri iUri) {
        return _driveApiManager.getUri(iUri);
    }

    public DriveApiManager.Uri getUri(File iFile) {
        return _driveApiManager.getUri(iFile);
    }

    public DriveFile uploadFile(DriveApiManager.Uri iUri, String iDriveFolder, String iDriveFileName) {
        DriveFolder driveFolder = getOrCreateFolders(iDriveFolder);
        if (driveFolder != null) {
            return updateOrCreateFile(driveFolder, iDriveFileName, iUri);
        } else {
            Log.add("DriveFileManager: failed get or create folder" + iDriveFolder);
            return null;
        }
    }

    private DriveFolder getOrCreateFolders(String iDriveFolders) {
        DriveFolder driveFolder = _driveApiManager.getRootFolder();
        // Empty segments are skipped, so "/a//b/" walks root, then a, then b. A null folder from
        // any step ends the loop and is what gets returned.
        String[] aFolders = iDriveFolders.split("/");
        for (int iFolder = 0; driveFolder != null && iFolder < aFolders.length; iFolder++) {
            String strFolderName = aFolders[iFolder];
            if (!strFolderName.isEmpty()) {
                driveFolder = getOrCreateFolder(driveFolder, strFolderName);
            }
        }
        return driveFolder;
    }

    private DriveFolder getOrCreateFolder(DriveFolder iParentFolder, String iDriveFolderName) {
        DriveFolder queryFolder = _driveApiManager.getFolderByName(iParentFolder, iDriveFolderName);
        if (queryFolder == null) {
            queryFolder = _driveApiManager.createFolder(iParentFolder, iDriveFolderName);
        }
        return queryFolder;
    }

    /**
     * Returns the existing file after a successful content update, a newly created file when no
     * name matched, or null when the update reports failure.
     */
    private DriveFile updateOrCreateFile(DriveFolder iDriveFolder, String iDriveFileName, DriveApiManager.Uri iUri) {
        DriveFile driveFile = _driveApiManager.getFileByName(iDriveFolder, iDriveFileName);
        if (driveFile == null) {
            driveFile = _driveApiManager.createFile(iDriveFolder, iDriveFileName, iUri);
        } else if (!_driveApiManager.updateFileContent(driveFile, iUri)) {
            driveFile = null;
        }
        return driveFile;
    }

    private DriveApiManager _driveApiManager;

}
