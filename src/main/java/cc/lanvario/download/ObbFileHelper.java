/*
 * Static helpers that decide which OBB items are finished, add up their bytes on disk and move a
 * finished download to its final name. An item counts as complete when its zipFileName file, still
 * downloading, or its targetFileName file, renamed, holds exactly totalLength bytes. Every lookup
 * goes through resolveItemFile, whose null result for a path outside the folder is treated as a
 * missing file.
 */
package cc.lanvario.download;

import android.os.Environment;
import android.text.TextUtils;

import cc.lanvario.model.GameObbItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ObbFileHelper {
	/**
	 * 查找下一个文件
	 * 
	 * @param files
	 * @param currentItem
	 * @param obbFolderPath
	 * @return 除当前文件外第一个未下载完成的文件，没有则返回null
	 */
	public static GameObbItem findNextItem(List<GameObbItem> files,
			GameObbItem currentItem, String obbFolderPath) {
		// Items are skipped by isSameItem rather than by position, so the result is the earliest
		// other incomplete item in list order, which may come before the current one.
		if (files == null || files.isEmpty())
			return null;

		for (GameObbItem t : files) {
			if (t.isSameItem(currentItem)) {
				continue;
			}
			if (!isItemComplete(t, obbFolderPath)) {
				return t;
			}
		}

		return null;
	}

	/**
	 * A null or empty list sums to 0.
	 */
	public static Long totalSize(List<GameObbItem> files) {
		if (files == null || files.isEmpty())
			return 0l;
		Long totalSize = 0l;
		for (final GameObbItem item : files) {
			totalSize += item.totalLength;
		}
		return totalSize;
	}

	public static boolean isItemComplete(final GameObbItem item,
			final String obbFolderPath) {
		// The zip name is tried first, then the renamed target.
		final File file = resolveItemFile(obbFolderPath, item.zipFileName);
		if (file != null && file.exists() && file.length() == item.totalLength) {
			return true;
		}
		final File targetFile = resolveItemFile(obbFolderPath, item.targetFileName);
		if (targetFile != null && targetFile.exists() && targetFile.length() == item.totalLength) {
			return true;
		}
		return false;
	}

	/**
	 * Only target files count here, so an item whose zip is full but not yet renamed makes this
	 * false; an empty list is also false.
	 */
	public static boolean isAllComplete(final List<GameObbItem> files,
			final String obbFolderPath) {
		if (files == null || files.isEmpty())
			return false;
		for (final GameObbItem item : files) {
			final File file = resolveItemFile(obbFolderPath, item.targetFileName);
			if (file == null || !file.exists()) {
				return false;
			}
			if (file.length() != item.totalLength) {
				return false;
			}
		}
		return true;
	}

	public static GameObbItem findFirstIncomplete(final List<GameObbItem> files,
			final String obbFolderPath) {
		if (files == null || files.isEmpty())
			return null;
		for (final GameObbItem item : files) {
			if (!isItemComplete(item, obbFolderPath)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Both names are required; an existing target is deleted first so the rename replaces it.
	 */
	public static void finalizeItemFile(final GameObbItem item,
			final String obbFolderPath) {
		if (item == null) {
			return;
		}
		if (TextUtils.isEmpty(item.zipFileName)) {
			return;
		}
		if (TextUtils.isEmpty(item.targetFileName)) {
			return;
		}
		final File originFile = resolveItemFile(obbFolderPath, item.zipFileName);
		final File targetFile = resolveItemFile(obbFolderPath, item.targetFileName);
		if (originFile == null || targetFile == null) {
			return;
		}
		if (targetFile.exists()) {
			targetFile.delete();
		}
		if (originFile.exists()) {
			originFile.renameTo(targetFile);
		}
	}

	/**
	 * Only fully complete items count.
	 */
	public static Long sumCompletedSize(List<GameObbItem> files,
			String obbFolderPath) {
		if (files == null || files.isEmpty()) {
			return 0l;
		}
		Long completedSize = 0l;
		for (final GameObbItem item : files) {
			if (isItemComplete(item, obbFolderPath)) {
				completedSize += item.totalLength;
			}
		}
		return completedSize;
	}
	/**
	 * Also adds partial zip lengths. Example: items of 100 and 200 bytes, the first complete and
	 * the second with 50 bytes on disk, give 150 here and 100 from sumCompletedSize.
	 */
	public static Long sumDownloadedSize(List<GameObbItem> files,
			String obbFolderPath) {
		if (files == null || files.isEmpty()) {
			return 0l;
		}
		Long completedSize = 0l;
		for (final GameObbItem item : files) {
			if (isItemComplete(item, obbFolderPath)) {
				completedSize += item.totalLength;
			} else {
				final File file = resolveItemFile(obbFolderPath, item.zipFileName);
				if (file == null || !file.exists()) {
					continue;
				}
				completedSize += file.length();
			}
		}
		return completedSize;
	}

	/**
	 * Only zip files are checked; a file longer than its declared size is deleted.
	 */
	public static void deleteOversizedFiles(final List<GameObbItem> files,
			final String obbFolderPath) {
        if (files == null || files.isEmpty()) {
            return;
        }
        for (final GameObbItem item : files) {
            File file = resolveItemFile(obbFolderPath, item.zipFileName);
            if (file == null || !file.exists()) {
                continue;
            }
            if (file.length() > item.totalLength) {
                file.delete();
            }
        }
    }

	/**
	 * The same containment check as the service's obbItemFile.
	 */
	private static File resolveItemFile(final String obbFolderPath, final String fileName) {
		final File root = Environment.getExternalStorageDirectory();
		final File file = new File(root, obbFolderPath + File.separator + fileName);
		try {
			final String rootPath = root.getCanonicalPath();
			final String folderPath = new File(root, String.valueOf(obbFolderPath)).getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			if ((folderPath.equals(rootPath) || folderPath.startsWith(rootPath + File.separator))
					&& filePath.startsWith(folderPath + File.separator)) {
				return file;
			}
		} catch (IOException e) {
		}
		return null;
	}

}
