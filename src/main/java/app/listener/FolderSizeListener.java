package app.listener;

import model.FolderSizeInfo;

public interface FolderSizeListener {
    void onCalculationComplete(FolderSizeInfo folderSizeInfo);
}
