/*
 * Holds a value with a code and a label; isUnresolved() means a label exists but the value is
 * null, and set() never touches the value.
 */
package app.asset.manifest;

public abstract class KeyedValue<T>
{
	public T value;
	public int code;
    public String label;

	public int getCode()
	{
		return code;
	}
	public String getLabel()
	{
		return label;
	}

	public T getValue()
	{
		return value;
	}

    public boolean isUnresolved()
    {
        return (value == null && label != null);
    }

	public void set(String label, int code)
	{
		this.code = code;
		this.label = label;
	}
}
