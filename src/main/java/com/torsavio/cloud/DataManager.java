/*
 * Keeps one process-wide list of data items behind static methods, so every caller shares the same
 * contents. Add, Get, Remove and Update match items with the items' own Equals method and skip
 * null or empty items. Each of them locks the list, and the lookups they call take the same lock
 * again on the same thread. Errors are logged and become false, null or 0.
 */
package com.torsavio.cloud;

import com.torsavio.cloud.AbstractObject.IDataItem;

import java.util.ArrayList;

/*
 * Media and data manager implementation
 * */

public class DataManager 
{	
	/**
	 * Shared by all callers, and used as the lock object for every access below.
	 */
	protected static ArrayList<IDataItem> _DataList = new ArrayList<IDataItem>();
	
	/**
	 * Each construction empties the shared list, including items that other callers added earlier.
	 */
	protected DataManager()
	{
		try
		{
			_DataList.clear();
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	public static boolean Add(IDataItem item)
	{
		boolean ret = false;
		
		try
		{
			if(item != null && !item.IsEmpty())
			{ 
				synchronized (_DataList) 
				{
					// Duplicates are refused: if an equal item is already stored, ret stays false
					// and the list is unchanged.
					if(Get(item) == null)
					{
						ret = _DataList.add(item);
					}
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return ret;
	}
	
	public static int DataCount()
	{
		try
		{
			synchronized (_DataList)
			{
				return _DataList.size();
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return 0;
	}
	
	public static IDataItem Get(int index)
	{
		IDataItem value = null;
		
		try
		{
			synchronized (_DataList)
			{
				// Out-of-range indexes, including negative ones, give null rather than an
				// exception.
				if(index >= 0 && index < _DataList.size())
				{
					value = _DataList.get(index);
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return value;
	}
	
	@SuppressWarnings("rawtypes")
	public static IDataItem Get(IDataItem item)
	{
		IDataItem value = null;
		
		try
		{
			if(item != null && !item.IsEmpty())
			{
				synchronized (_DataList)
				{
					for (int i=0; i<_DataList.size(); ++i)
					{
						IDataItem current = _DataList.get(i);
						if(current != null && current.Equals(item))
						{
							value = current;
							break;
						}
					}
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return value;
	}
	
	public static IDataItem Remove(int index)
	{
		IDataItem value = null;
		
		try
		{
			synchronized (_DataList)
			{
				if(index >= 0 && index < _DataList.size())
				{
					value = _DataList.get(index);
					_DataList.remove(index);
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return value;
	}
	
	@SuppressWarnings("rawtypes")
	public static IDataItem Remove(IDataItem item)
	{
		IDataItem value = null;
		
		try
		{
			if(item != null && !item.IsEmpty())
			{
				synchronized (_DataList)
				{
					for (int i=0; i<_DataList.size(); ++i)
					{
						IDataItem current = _DataList.get(i);
						if(current != null && current.Equals(item))
						{
							// Calls the index overload inside this lock, so the item found is the
							// one removed.
							value = Remove(i);
							break;
						}
					}
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return value;
	}
	
	public static boolean Update(IDataItem item)
	{
		boolean ret = false;
		
		try
		{
			if(item != null && !item.IsEmpty())
			{
				synchronized (_DataList)
				{
					IDataItem current = Get(item);
					// Copies the new item's data into the stored object rather than replacing it,
					// so references already held to that object see the change; false when no
					// equal item is stored.
					if(current != null) { current.Assign(item); ret = true; }
				}
			}
		}
		catch (Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return ret;
	}
}
