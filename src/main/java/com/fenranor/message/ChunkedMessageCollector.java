package com.fenranor.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reassembles chunked messages per correlation id. Chunks are kept in a TreeSet ordered by chunk
 * number, and a tail entry carrying the expected count marks when the set can be merged.
 */
public class ChunkedMessageCollector {
	
	/**
	 * The Map keeping track of the messages that have come in that have been
	 * chunked
	 */
	private final Map<String, SortedSet<IndexedChunk>> chunkedMessages = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Collects a chunk and returns all chunks if reassembly is complete
	 * 
	 * @param chunkCorrelationId
	 *                              String that uniquely identifies the group of
	 *                              chunks message
	 * @param chunkNumber
	 *                              The index of the chunk for reassembly
	 * @param data
	 *                              The byte array chunk of data
	 * @return The byte array with all chunks reassembled in it
	 */
	public byte[] collect(String chunkCorrelationId, int chunkNumber, byte[] data) throws IOException {
		
		// Only the tail is allowed a null data array; a null data chunk would make the write in
		// mergeChunks fail.
		if (data == null)
			throw new IllegalArgumentException("Chunk message cannot be null");
		
		// Lookup, creation, add, completion check and merge all run under the map's lock, so two
		// chunks finishing the same id cannot both merge it or each create their own set.
		synchronized (this.chunkedMessages) {
			// Get the Map collecting chunked messages
			SortedSet<IndexedChunk> chunks = this.chunkedMessages.get(chunkCorrelationId);

			if (chunks == null) {
				chunks = new TreeSet<>();
				this.chunkedMessages.put(chunkCorrelationId, chunks);
			}
			
			// TreeSet equality comes from compareTo, so a repeated chunk number is dropped and the
			// first copy's data is kept.
			chunks.add(new IndexedChunk(chunkNumber, data));
			
			if (this.allChunksReceived(chunkCorrelationId))
				return this.mergeChunks(chunkCorrelationId);
		}

		// Null means the message is not complete yet.
		return null;
	}
	
	/**
	 * Collects the tail of a chunked message and returns all chunks if reassembly is complete
	 * 
	 * @param chunkCorrelationId
	 *                              String that uniquely identifies the group of
	 *                              chunks message
	 * @param totalChunks
	 *                              THe total numbers of chunks in the correlation
	 * @return The byte array with all chunks reassembled in it
	 */
	public byte[] collectTail(String chunkCorrelationId, int totalChunks) throws IOException {
		synchronized (this.chunkedMessages) {
			// Get the Map collecting chunked messages
			SortedSet<IndexedChunk> chunks = this.chunkedMessages.get(chunkCorrelationId);

			if (chunks == null) {
				chunks = new TreeSet<>();
				this.chunkedMessages.put(chunkCorrelationId, chunks);
			}
			
			// A second tail for the same id compares equal to the first and is dropped.
			chunks.add(new ChunkTail(totalChunks));
			
			if (this.allChunksReceived(chunkCorrelationId))
				return this.mergeChunks(chunkCorrelationId);
		}

		return null;
	}
	
	/**
	 * Indicates whether all chunks associated with the chunk correlation have
	 * been received
	 * 
	 * @param chunkCorrelationId
	 *                              Unique identifier to identify all belonging
	 *                              to a single message
	 * @return {@code true} if all chunks have been received
	 */
	private boolean allChunksReceived(String chunkCorrelationId) {
		synchronized (this.chunkedMessages) {
			if (!this.chunkedMessages.containsKey(chunkCorrelationId))
				return false;
			
			SortedSet<IndexedChunk> chunks = this.chunkedMessages.get(chunkCorrelationId);
			
			// Complete when the tail sorts first, the set holds totalChunks data chunks plus the
			// tail, and the highest number equals totalChunks. For example, totalChunks 3
			// completes with chunks 1, 2, 3 and the tail: size 4, last 3.
			if ((chunks.first() instanceof ChunkTail) && (chunks.size() == ((ChunkTail) chunks.first()).getTotalChunks() + 1) && (chunks.last().chunkNumber == ((ChunkTail) chunks.first()).getTotalChunks()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Merges the chunks together into a single byte array and removes the chunk
	 * messages from the queue
	 * 
	 * @param chunkCorrelationId
	 *                              Unique identifier of the chunks to merge
	 * @return Single byte array containing all data sent across chunks
	 */
	private byte[] mergeChunks(String chunkCorrelationId) throws IOException {
		synchronized (this.chunkedMessages) {
			// The entry is removed before merging, so a later chunk with the same id starts a
			// fresh set.
			SortedSet<IndexedChunk> chunks = this.chunkedMessages.remove(chunkCorrelationId);
			
			// Received a null Set for some reason
			if (chunks == null || chunks.isEmpty())
				return null;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			for (IndexedChunk chunk : chunks) {
				// The tail carries no bytes.
				if (chunk instanceof ChunkTail)
					continue;
				
				baos.write(chunk.data);
			}

			baos.close();
			
			// Recreate the message now
			return baos.toByteArray();
		}
	}
	
	/**
	 * Represents a chunk of data from a larger message
	 */
	private class IndexedChunk implements Comparable<IndexedChunk> {
		
		/** Index of the chunk in relation to other chunks */
		private int chunkNumber;
		
		/** The bytes received on the chunk */
		private byte[] data;
		
		IndexedChunk(int chunkNumber, byte[] data) {
			this.chunkNumber = chunkNumber;
			this.data = data;
		}
		
		/**
		 * Only the chunk number is compared; data plays no part in ordering or duplicate
		 * detection.
		 */
		@Override
		public int compareTo(IndexedChunk other) {
			return Integer.compare(this.chunkNumber, other.chunkNumber);
		}
	}
	
	/**
	 * The tail of a chunked message which indicates that all chunks have been received.
	 * It also gives the total number of chunks that should have arrived.
	 */
	private class ChunkTail extends IndexedChunk {
		
		private final int totalChunks;
		
		ChunkTail(int totalChunks) {
			// Using -1 sorts the tail ahead of data chunks numbered 0 or more. A data chunk
			// numbered -1 compares equal to the tail, so whichever arrives second is dropped.
			super(-1, null);
			this.totalChunks = totalChunks;
		}
		
		int getTotalChunks() {
			return this.totalChunks;
		}
	}
	
}
