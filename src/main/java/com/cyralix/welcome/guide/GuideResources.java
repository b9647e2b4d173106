/*
 * Maps paths inside this plug-in's bundle to local File objects so the guide can read its assets
 * from disk. getGuideDir asks FileLocator to turn the bundle's guide/ entry into a file URL,
 * extracting it when the bundle is archived, and caches the resulting directory. resolve builds on
 * that cache for paths under guide/. resolveBundleFile does the same conversion for any
 * bundle-root path without caching. Both resolvers return null instead of throwing on blank input,
 * on a lookup failure or on a path that is not a regular file.
 */
package com.cyralix.welcome.guide;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 引导窗口静态资源定位。
 * <p>
 * 引导素材放在 bundle 内的 <strong>guide/</strong> 文件夹下，按相对 guide/ 的路径定位。
 * </p>
 * <p>bundle 归档（jar/zip）中的条目无法直接作为 {@link File} 路径，
 * 因此用 {@link FileLocator#toFileURL} 把 {@code guide/} 目录解压到本地，
 * 再按相对路径定位文件。</p>
 */
public final class GuideResources {
  /** bundle 内的引导素材目录（相对 bundle 根）。 */
  public static final String GUIDE_DIR = "guide/";

  /** 解压后的 guide/ 根目录缓存（一次解压，复用）。 */
  private static File cachedDir;

  private GuideResources() {
  }

  /**
   * 解析（并必要时解压）guide/ 目录为本地文件系统目录。
   *
   * @return guide/ 根目录
   * @throws IOException bundle 找不到或解压失败
   */
  public static synchronized File getGuideDir() throws IOException {
    // The isDirectory recheck means a cached directory that has since been deleted is resolved
    // again instead of being returned stale.
    if (cachedDir != null && cachedDir.isDirectory()) {
      return cachedDir;
    }
    Bundle bundle = FrameworkUtil.getBundle(GuideResources.class);
    // FrameworkUtil yields null when this class was not loaded by an OSGi bundle class loader.
    if (bundle == null) {
      throw new IOException("Cannot resolve bundle for GuideResources (running outside OSGi?)");
    }
    URL entry = bundle.getEntry(GUIDE_DIR);
    if (entry == null) {
      throw new IOException("Guide resource folder not found in bundle: " + GUIDE_DIR
          + " (检查 build.properties 的 bin.includes 是否包含 guide/)");
    }
    // For an archived bundle this extracts the entry to a local cache; for a directory-based
    // bundle it returns the existing location.
    URL fileUrl = FileLocator.toFileURL(entry);
    File dir = toFile(fileUrl);
    if (!dir.isDirectory()) {
      throw new IOException("Guide resource folder is not a directory: " + dir.getAbsolutePath());
    }
    // Only a verified directory is cached. The method is synchronized, so concurrent first calls
    // cannot race on cachedDir.
    cachedDir = dir;
    return cachedDir;
  }

  /**
   * 返回 {@code guide/<relativePath>} 对应文件的本地路径。
   *
   * @param relativePath 相对 guide/ 根的路径
   * @return 文件；定位失败返回 null
   */
  public static File resolve(String relativePath) {
    if (relativePath == null || relativePath.trim().length() == 0) {
      return null;
    }
    try {
      File dir = getGuideDir();
      // Only an existing regular file counts. A directory or a missing file at that path yields
      // null, the same as a lookup failure.
      File target = new File(dir, relativePath);
      return target.isFile() ? target : null;
    } catch (IOException e) {
      GuideLog.warn("引导素材定位失败: " + relativePath + " -> " + e.getMessage());
      return null;
    }
  }

  /**
   * 从 bundle 根定位一个文件，语义同 {@link #resolve} 但路径相对 bundle 根。
   */
  public static File resolveBundleFile(String path) {
    if (path == null || path.trim().length() == 0) {
      return null;
    }
    try {
      Bundle bundle = FrameworkUtil.getBundle(GuideResources.class);
      if (bundle == null) {
        return null;
      }
      URL entry = bundle.getEntry(path);
      if (entry == null) {
        return null;
      }
      // Each call converts the entry afresh and never touches cachedDir.
      File target = toFile(FileLocator.toFileURL(entry));
      return target.isFile() ? target : null;
    } catch (IOException e) {
      GuideLog.warn("引导图标定位失败: " + path + " -> " + e.getMessage());
      return null;
    }
  }

  private static File toFile(URL url) {
    try {
      // The multi-argument URI constructor quotes characters such as spaces in the path, so a path
      // like "/a b/x" still yields a valid file URI. If that still fails, the raw URL path is used
      // directly.
      return new File(new URI(url.getProtocol(), url.getPath(), null));
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    }
  }
}
