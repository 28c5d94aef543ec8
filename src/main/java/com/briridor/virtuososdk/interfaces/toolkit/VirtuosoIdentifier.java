package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;

import java.util.UUID;

/**
 * Default implementation of the {@link IEngVIdentifier}.
 */
public class VirtuosoIdentifier implements IEngVIdentifier 
{
	/**
	 * Generated fresh for each constructed instance as an upper-case random UUID; the Parcel
	 * constructor takes it from the parcel instead.
	 */
	public String uuid;
	public int type;
	public int version;
	/**
	 * Stays -1 until setIdentifierType is called; getType returns this field, while getTableId
	 * returns type.
	 */
	public int sequence = -1;
	public String name;
	
	/**
	 * Default construct
	 */
	public VirtuosoIdentifier()
	{
		this(0,0);
	}
	
	/**
	 * Construct with type and version fields
	 */
	public VirtuosoIdentifier(int type, int version)
	{
		uuid = UUID.randomUUID().toString().toUpperCase();
		this.type = type;
		this.version = version;
	}
	
	public VirtuosoIdentifier(Parcel in) 
	{
		readFromParcel(in);
	}
	
	@Override
	public String getUniqueKey()
	{
		return uuid;
	}

	@Override
	public int getTableId() 
	{
		return type;
	}
	
	@Override
	public int getType()
	{
		return sequence;
	}
	
	@Override
	public void setIdentifier(String s)
	{
		name = s;
	}
	
	@Override
	public String getIdentifier()
	{
		return name;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The field order here must match readFromParcel exactly, because a Parcel is read back by
		// position, not by name.
		dest.writeInt(type);
		dest.writeInt(version);
		writeNullableString(dest, uuid);		
		dest.writeInt(sequence);
		writeNullableString(dest, name);
	}
   
    public void readFromParcel(Parcel in)
    {
    	type = in.readInt();
    	version = in.readInt();
    	uuid = readNullableString(in);
    	sequence = in.readInt();
    	name = readNullableString(in);
    }

    /**
     * Use this to cope with String fields that may be null; the "null" marker
     * is read back as null.
     */
    public String readNullableString(Parcel in)
    {
    	String ret = in.readString();
    	// Any stored text equal to "null", in any case, reads back as null, so that literal string
    	// cannot round-trip.
    	if(ret != null && "null".equalsIgnoreCase(ret))
    		ret = null;
    	return ret;
    }
    
    /**
     * Use this to cope with String fields that may be null; a null value is
     * written as the "null" marker.
     */
    public void writeNullableString(Parcel out, String str)
    {
    	String tmp = str;
    	if (tmp == null) tmp = "null";
    	out.writeString(tmp);
    }
	
	public void setType2(int type)
	{
		this.type = type;
	}

	@Override
	public void setIdentifierType(int t) {
		this.sequence = t;
	}
	
	/**
	 * Set the underlying identifier used by the VirtuosoIdentifier.
	 */
	public void setUuid(String s)
	{
		uuid = s;
	}
}
