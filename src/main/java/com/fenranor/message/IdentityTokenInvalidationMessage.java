package com.fenranor.message;

import com.fenranor.service.message.MessageHeader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Message that is sent to invalidate cached identity token leases.
 * <p>
 * If the message is empty (i.e. no auth tokens supplied) that it should be interpreted as a complete cache invalidation.
 * <p>
 * If populated (i.e. 1 or more auth tokens supplied) that is interpreted as a partial invalidation.
 * 
 */
public class IdentityTokenInvalidationMessage implements Serializable, Marshallable {
	
	/** List of auth tokens to be invalidated */
	private List<String> authTokens;

	public IdentityTokenInvalidationMessage() {}
	
	/**
	 * Returns a {@code List<String>} of auth tokens to be invalidated
	 */
	public List<String> getAuthTokens() {
		// Returns the stored list itself, not a copy; null means complete invalidation.
		return authTokens;
	}
	
	public IdentityTokenInvalidationMessage setAuthTokens(List<String> authTokens) {
		this.authTokens = authTokens;
		return this;
	}
	
	@Override
	public void marshal(MarshallingContext marshallingContext, DataOutput output) throws IOException {
		switch (marshallingContext.getMessageProtocolVersion()) {
			case 1:
				marshalV1(marshallingContext, output);
				break;

			default:
				throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
		}
	}
	
	private void marshalV1(MarshallingContext marshallingContext, DataOutput output) throws IOException {
		/*
		Payload for a message to invalidate the cache is:
		short - message type
		int - number of tokens to invalidate or 0 for complete invalidation
		Array of Strings - auth tokens to invalidate
		 */
		
		// Put out the message type
		output.writeShort(MessageHeader.TOKEN_INVALIDATION_MESSAGE);
		
		// Null and empty both go out as a count of 0, a complete invalidation.
		if ((authTokens == null) || (authTokens.isEmpty())) {
			// Write out a zero to indicate that we should wipe the entire cache
			output.writeInt(0);
		}
		else {
			// Each token follows as a length-prefixed modified UTF-8 string, limited to 65535
			// encoded bytes.
			int numTokens = authTokens.size();
	
			// Number of tokens
			output.writeInt(numTokens);
	
			// And loop through everything
			for (String token : authTokens)
				output.writeUTF(token);
		}
	}

	/**
	 * Reading starts at the token count; the message type short is not consumed here.
	 */
	public static IdentityTokenInvalidationMessage unmarshal(MarshallingContext marshallingContext, DataInput input) throws IOException {
		switch (marshallingContext.getMessageProtocolVersion()) {
			case 1:
				return unmarshalV1(marshallingContext, input);

			default:
				throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
		}
	}

	private static IdentityTokenInvalidationMessage unmarshalV1(MarshallingContext marshallingContext, DataInput input) throws IOException {

		IdentityTokenInvalidationMessage cacheUpdateMessage = new IdentityTokenInvalidationMessage();
		
		// A count of 0 always yields null tokens, so an empty list that was sent comes back as
		// null.
		int numTokens = input.readInt();
		
		// Zero number of tokens to invalidate means complete invalidation
		if (numTokens == 0)
			return cacheUpdateMessage.setAuthTokens(null);
		
		// Otherwise we do a partial invalidation
		List<String> tokens = new ArrayList<>();
		
		// Loop through tokens we're to invalidate
		for (int i=0; i<numTokens; i++)
			tokens.add(input.readUTF());
		
		// A negative count skips the loop and returns an empty, non-null list.
		return cacheUpdateMessage.setAuthTokens(tokens);
	}
}
