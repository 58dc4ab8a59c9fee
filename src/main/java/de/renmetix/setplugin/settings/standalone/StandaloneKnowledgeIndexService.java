/*
 * Knowledge index service that keeps its index under one directory. Indexing is delegated to
 * KnowledgeIndexer, and clearing deletes the whole directory tree. The callback given to the
 * constructor runs after every clear and after every update, even a failed one. A rebuild is a
 * clear followed by an update, and the reported size is the sum of file sizes found by walking the
 * tree.
 */
package de.renmetix.setplugin.settings.standalone;

import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexer;
import de.renmetix.setplugin.settings.common.AppSettingsKnowledgeIndexService;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class StandaloneKnowledgeIndexService implements AppSettingsKnowledgeIndexService {
  private final Path indexDirectory;
  private final Runnable afterIndexRun;

  public StandaloneKnowledgeIndexService(@NotNull Path indexDirectory) {
    this(indexDirectory, () -> {
    });
  }

  public StandaloneKnowledgeIndexService(@NotNull Path indexDirectory, @NotNull Runnable afterIndexRun) {
    this.indexDirectory = indexDirectory;
    this.afterIndexRun = afterIndexRun;
  }

  @Override
  public void clearKnowledgeIndex() throws IOException {
    // Resets the refresh cooldown, so the next kb_search indexes again at once.
    afterIndexRun.run();
    // The callback has already run, so a missing index still resets the cooldown.
    if (!Files.exists(indexDirectory)) {
      return;
    }
    // Files are deleted as they are visited, and each directory is deleted only after its
    // contents. This removes the index directory itself too, so it no longer exists until the next
    // update recreates it.
    Files.walkFileTree(indexDirectory, new SimpleFileVisitor<>() {
      @Override
      public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
        Files.deleteIfExists(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public @NotNull FileVisitResult postVisitDirectory(@NotNull Path dir, IOException exc) throws IOException {
        // An error while listing a directory is rethrown and stops the walk; the index may be left
        // partly deleted.
        if (exc != null) {
          throw exc;
        }
        Files.deleteIfExists(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  @Override
  public int updateKnowledgeIndex(@NotNull List<Path> sourceDirectories) throws IOException {
    try {
      return new KnowledgeIndexer(indexDirectory).indexDirectories(sourceDirectories);
    } finally {
      // In a finally block, so the cooldown is reset even when indexing throws.
      afterIndexRun.run();
    }
  }

  @Override
  public int rebuildKnowledgeIndex(@NotNull List<Path> sourceDirectories) throws IOException {
    // The callback therefore runs twice during a rebuild: once in clear and once in update.
    clearKnowledgeIndex();
    return updateKnowledgeIndex(sourceDirectories);
  }

  @Override
  public @NotNull Path getKnowledgeIndexDirectory() {
    return indexDirectory;
  }

  @Override
  public long getKnowledgeIndexSizeBytes() throws IOException {
    if (!Files.exists(indexDirectory)) {
      return 0L;
    }
    // A one-element array, because the anonymous visitor cannot assign a captured local variable.
    long[] totalSize = {0L};
    Files.walkFileTree(indexDirectory, new SimpleFileVisitor<>() {
      @Override
      public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) {
        // Only entries passed to visitFile add to the total, so the directories themselves count
        // zero bytes.
        totalSize[0] += attrs.size();
        return FileVisitResult.CONTINUE;
      }
    });
    return totalSize[0];
  }
}
