/*
 * Collects playlist attributes in public mutable fields and turns them into EncryptionKeys nodes,
 * which implement PlaylistNode. Setters return the builder for chaining. addItem snapshots the
 * current fields into a child node, build wraps the current fields and the collected children into
 * one node, and reset restores defaults for the next playlist.
 */
package media.hls.playlist;

import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PlaylistBuilder {
	
	public float duration;
	
	public List<PlaylistNode> items;
	
	public VariantInfo variantInfo;
	
	public URI uri;
	
	public long byteLength = -1;
	
	public MediaKey key;
	
	public String title;
	
	public String label;
	
	public String data;
	
	public MediaRenditionModel rendition;
	
	public MediaInfo2 mediaInfo;

	public PlaylistNode build() {
		return new EncryptionKeys(rendition, mediaInfo, key, variantInfo, duration, uri, data, byteLength, label, title, items);
	}
	
	public PlaylistBuilder setDuration(float duration) {
		this.duration = duration;
		return this;
	}
	
	public PlaylistBuilder setVariantInfo(
			int bandwidth,
			int averageBandwidth,
			String resolution, 
			String codecs,
			String closedCaptions,
			String uri,
			String label) throws ParseException {
		this.variantInfo = new EncryptionKeys.VariantInfoImpl(
				bandwidth,
				averageBandwidth,
				resolution, 
				codecs, 
				closedCaptions,
				uri,
				label
				);
		// setVariantInfo and setRendition both overwrite uri, so the later call decides the URI
		// that following nodes receive.
		this.uri = parseUri(uri);
		return this;
	}

	public PlaylistBuilder setByteLength(long byteLength) {
		this.byteLength = byteLength;
		return this;
	}
	
	public PlaylistBuilder setKey(MediaKey key) {
		this.key = key;
		return this;
	}
	
	public PlaylistBuilder setData(String data) {
		this.data = data;
		return this;
	}
	
	/**
	 * Field values are passed at construction, so reassigning a builder field later leaves items
	 * already added unchanged; statString becomes the item's label, and the item gets no children.
	 */
	public PlaylistBuilder addItem(
			String title, 
			String statString) {
		if(items == null) {
			items = new ArrayList<PlaylistNode>(10);
		}
		items.add(new EncryptionKeys(rendition, mediaInfo, key, variantInfo, duration, uri, data, byteLength, statString, title, null));
		return this;
	}
	
	public PlaylistBuilder setRendition(
			String groupId, 
			String name,
			String language,
			String assLang,
			String characteristics,
			String instreamId,
			String uri,
			String def) throws ParseException {
		
		this.rendition = new EncryptionKeys.RenditionImpl(
				groupId, 
				name, 
				language, 
				assLang, 
				characteristics, 
				instreamId, 
				uri, 
				def);
		this.uri = parseUri(uri);
		return this;
	}
	
	public PlaylistBuilder setUri(URI uri) {
		this.uri = uri;
		return this;
	}
	
	/**
	 * Every field returns to its initial value, with byteLength back at -1; the item list is
	 * dropped rather than cleared, so a node already built keeps its list.
	 */
	public PlaylistBuilder reset() {
		this.duration = 0;
		this.uri = null;
		this.data = null;
		this.byteLength = -1;
		this.title = null;
		this.label = null;
		this.items = null;
		clearKey();
		clearMediaInfo();
		clearRendition();
		clearVariantInfo();
		return this;
	}
	
	public PlaylistBuilder setMediaInfo(
			int priority,
			int flags,
			String type,
			String groupId,
			String language,
			String name,
			String uri) {
		
		this.mediaInfo = new EncryptionKeys.MediaInfoImpl(
				priority,
				flags,
				type,
				groupId,
				language,
				uri,
				name);
		return this;
	}
	
	/**
	 * A null input returns null, since URI.create throws NullPointerException on it; a string that
	 * still fails after brace encoding raises ParseException with line number 0 and the encoded
	 * text.
	 */
	public final URI parseUri(String uri) throws ParseException {
		try {
			return URI.create(uri);
		}
		catch(IllegalArgumentException e) {
			
			// java.net.URI rejects curly braces, so retry with them percent-encoded
			try {
				// Example: seg{1}.ts is retried as seg%7B1%7D.ts.
				uri = uri.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D");
				return URI.create(uri);
			}
			catch(IllegalArgumentException ex) {
				throw new ParseException(uri, 0, ex);
			}
		}
		catch(NullPointerException e) {
			return null;
		}
	}
	
	public PlaylistBuilder clearKey() {
		this.key = null;
		return this;
	}
	
	public PlaylistBuilder clearVariantInfo() {
		this.variantInfo = null;
		return this;
	}
	
	public PlaylistBuilder clearRendition() {
		this.rendition = null;
		return this;
	}
	
	public PlaylistBuilder clearMediaInfo() {
		this.mediaInfo = null;
		return this;
	}
}
