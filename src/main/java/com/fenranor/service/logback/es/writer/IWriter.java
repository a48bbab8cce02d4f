package com.fenranor.service.logback.es.writer;

/**
 * An interface for the classes responsible for writing events
 * to the ElasticSearch/logstash cluster.
 */
public interface IWriter
{
    /**
     * Writes the supplied string contained within the {@code data}
     * char buffer starting from position given by {@code offset}
     * with a length of {@code length}.
     */
    void write(char[] data, int offset, int length);

    /**
     * Sends the data that's supposed to be sent to
     * ElasticSearch which has been supplied via
     * one or more invocations to {@link IWriter#write(char[], int, int)}.
     *
     * @throws com.fenranor.service.logback.es.writer.ESWriteException
     *          when the write operations
     *          fails for a <b>known</b> exception.
     *          <p>
     *          Implementations should throw this exception for
     *          any <b>known</b> exception, so that the higher
     *          level code can be gracefully aware of the type of
     *          failure (without having to deal with actual exception
     *          types like sockets etc).
     * @throws RuntimeException for all other
     *          unknown exceptions that cannot be
     *          represented using {@link ESWriteException}
     */
    void sendData() throws ESWriteException;

    /**
     * Returns true if this {@link com.fenranor.service.logback.es.writer.IWriter} has data which needs to be sent
     * to the log appenders. Else returns false.
     */
    boolean hasPendingData();

}
