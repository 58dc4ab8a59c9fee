package de.renmetix.setplugin.mcp.tool.kb.knowledge;

import de.renmetix.setplugin.mcp.tool.kb.chunk.KnowledgeChunk;

import java.nio.file.Path;
import java.util.List;

/**
 * Im Speicher gehaltene Repräsentation eines indexierten Dokuments.
 *
 * @param path normalisierter absoluter Pfad
 * @param checksum SHA-256 der Rohdaten zur Änderungserkennung
 * @param chunks geparste, durchsuchbare Chunks
 * @param linkedResources alle aus dem Dokument referenzierten Ressourcen-Pfade
 */
public record KnowledgeDocument(
    Path path,
    String checksum,
    List<KnowledgeChunk> chunks,
    List<String> linkedResources
) {
}
