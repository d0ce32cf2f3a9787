/*
 * Stores settings as text fields of a single SETTINGS record, which the constructor finds or else
 * creates and adds. Typed getters and putters convert to and from text, and a failed read returns
 * the given default.
 */
package app.album;

import app.store.CryptoException;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.Transformer;

public class SettingsStore
{
	private RecordDatabase storage;
	private Transformer namespace;
	
	private DatabaseInfo settingsNode;
	
	public SettingsStore(RecordDatabase storage, Transformer namespace)
	{
		this.storage = storage;
		this.namespace = namespace;
		settingsNode = storage.findRecord(namespace, FieldNames.SETTINGS);
		if (settingsNode == null)
		{
			try
			{
				settingsNode = storage.createRecord(namespace, FieldNames.SETTINGS);
				storage.addRecord(namespace, settingsNode);
			}
			catch (CryptoException ex)
			{
			}
		}
	}
	
	public String getString(String key, String defaultValue)
	{
		try
		{
			String result = storage.readText(namespace, settingsNode, key);
			return result != null ? result : defaultValue;
		}
		catch (CryptoException ex)
		{
		}
		return defaultValue;
	}
	
	public void putString(String key, String value)
	{
		try
		{
			storage.writeText(namespace, settingsNode, key, value);
		}
		catch (CryptoException ex)
		{
		}
	}
	
	public int getInt(String key, int defaultValue)
	{
		try
		{
			// Catching Throwable covers a missing field and non-numeric text alike, so both give
			// defaultValue.
			return Integer.parseInt(storage.readText(namespace, settingsNode, key));
		}
		catch (Throwable ex)
		{
		}
		return defaultValue;
	}

	public void putInt(String key, int value)
	{
		putString(key, Integer.toString(value));
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		// Only the exact text "true" reads as true, so a stored "TRUE" gives false. A missing
		// field falls back to the default's own text.
		return "true".equals(getString(key, Boolean.toString(defaultValue)));
	}

	public void putBoolean(String key, boolean value)
	{
		putString(key, Boolean.toString(value));
	}
}
