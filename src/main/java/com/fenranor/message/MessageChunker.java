package com.fenranor.message;

import com.fenranor.service.message.MessageHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will split messages if they reach the maximum allowed size for a message.<br>
 * <br>
 * Below is the (DataOutputStream) layout per chunk:<br>
 * short protocolVersion<br>
 * short messageType (7 for a chunk, 8 for the chunk tail)<br>
 * String chunkCorrelationKey<br>
 * int sequenceNumber (total number of chunks in the tail)<br>
 * int payloadLength (chunks only)<br>
 * byte[] payload (chunks only)<br>
 */
public class MessageChunker {

    private static final Logger logger = LoggerFactory.getLogger(MessageChunker.class);

    private final int maxMessageSize;
    private final short messageProtocolVersion;

    public MessageChunker(short messageProtocolVersion, int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
        this.messageProtocolVersion = messageProtocolVersion;
    }

    /**
     * Chunks the content and returns a list of messages that should be published to the client<br>
     * <br>
     * Every chunk message reserves space for its header information, so the original message data is fit into only
     * what remains in the chunk message. This ensures no chunk message exceeds the maxMessageSize. A tail message
     * holding the total number of chunks is appended after the last chunk.
     */
    public List<byte[]> chunk(byte[] content) throws IOException {
        if (content == null) {
            return Collections.emptyList();
        }
        // Content of exactly maxMessageSize bytes is chunked too; unchunked content is returned as
        // is, with no chunk headers.
        if (content.length < maxMessageSize) {
            if (logger.isTraceEnabled()) {
                logger.trace("Not chunking original message of size " + content.length);
            }
            return Collections.singletonList(content);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Chunking original message of size " + content.length);
        }
        List<byte[]> chunks = new ArrayList<>();
        // One random id ties every chunk and the tail of this message together.
        String uniqueChunkCorrelationId = getUniqueChunkCorrelationId();
        int currentPosInOriginalContent = 0;
        int chunkNumber = 1;
        while (currentPosInOriginalContent < content.length) { // chunk this message into <maxMessageSize> ish chunks
            // Header size does not vary with the chunk number: 2 + 2 bytes, 2 + 36 for the id, 4
            // for the number, plus 4 reserved for the payload length, 50 bytes in all.
            ByteBuffer chunkHeaders = getChunkHeaders(uniqueChunkCorrelationId, chunkNumber++);
            // Without room for payload past the headers, freeSpaceInNextChunk would be zero or
            // negative and the loop could not advance.
            if (maxMessageSize <= chunkHeaders.limit()) {
                throw new IOException("Chunk headers size " + chunkHeaders.limit() + " exceeds the max allowed message size of " + maxMessageSize + " bytes");
            }
            byte[] nextChunk;
            // With maxMessageSize 1000 and 2000 bytes of content, the chunks carry 950, 950 and
            // 100 payload bytes (sizes 1000, 1000 and 150), then the tail follows.
            if (currentPosInOriginalContent + maxMessageSize <= content.length) {
                nextChunk = new byte[maxMessageSize];
            } else {
                int size = Math.min(content.length - currentPosInOriginalContent + chunkHeaders.limit(), maxMessageSize); // the last chunk shouldn't exceed the maxMessageSize
                nextChunk = new byte[size];
            }
            int freeSpaceInNextChunk = nextChunk.length - chunkHeaders.limit();
            // Fills the four reserved bytes, so position then equals capacity and the whole buffer
            // is copied below.
            chunkHeaders.putInt(freeSpaceInNextChunk);
            System.arraycopy(chunkHeaders.array(), 0, nextChunk, 0, chunkHeaders.capacity());
            System.arraycopy(content, currentPosInOriginalContent, nextChunk, chunkHeaders.capacity(), freeSpaceInNextChunk);
            currentPosInOriginalContent += freeSpaceInNextChunk;
            chunks.add(nextChunk);
        }
        int totalChunks = chunks.size();
        // The tail holds the chunk count in place of a chunk number and has no payload length or
        // payload.
        chunks.add(getChunkTailMessage(uniqueChunkCorrelationId, totalChunks));

        if (logger.isTraceEnabled()) {
            logger.trace("Chunked original message of size " + content.length + " into a total of " + chunks.size() + " with chunk correlation id " + uniqueChunkCorrelationId);
        }

        return chunks;
    }

    private String getUniqueChunkCorrelationId() {
        return UUID.randomUUID().toString();
    }

    private ByteBuffer getChunkHeaders(String chunkCorrelationId, int chunkNumber) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(baos);
        dataOutput.writeShort(this.messageProtocolVersion);
        dataOutput.writeShort(MessageHeader.CHUNKED_MESSAGE);
        dataOutput.writeUTF(chunkCorrelationId);
        dataOutput.writeInt(chunkNumber);
        dataOutput.close();
        ByteBuffer byteBuffer = ByteBuffer.allocate(baos.size() + 4); // the integer of the payload length gets added to this chunkHeaders size later
        byteBuffer.put(baos.toByteArray());
        return byteBuffer;
    }

    /**
     * The tail is not checked against maxMessageSize.
     */
    private byte[] getChunkTailMessage(String chunkCorrelationId, int totalChunks) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(baos);
        dataOutput.writeShort(this.messageProtocolVersion);
        dataOutput.writeShort(MessageHeader.CHUNK_TAIL_MESSAGE);
        dataOutput.writeUTF(chunkCorrelationId);
        dataOutput.writeInt(totalChunks);
        dataOutput.close();
        return baos.toByteArray();
    }
}
