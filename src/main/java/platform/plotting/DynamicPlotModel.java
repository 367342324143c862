/*
 * Supplies plot series read from cyclic int buffers. Each series index refers to the same slot in
 * four parallel lists: y buffer, y type, x buffer and x type. The constructors and add append to
 * all four lists together, so the lists stay the same length. A null buffer makes the sample index
 * the coordinate, and a type code reinterprets raw ints as signed or unsigned bytes or words.
 * Every change fires a model-changed event so plots redraw.
 */
package platform.plotting;

import java.util.ArrayList;

import plotting.AbstractPlotModel;

import util.queue.CyclicIntBuffer;

public class DynamicPlotModel extends AbstractPlotModel
{
	/**
	 * The list index is the series number. A null entry means that axis has no buffer.
	 */
	private final ArrayList<CyclicIntBuffer> yData = new ArrayList<CyclicIntBuffer>();
	private final ArrayList<CyclicIntBuffer> xData = new ArrayList<CyclicIntBuffer>();
	
	private final ArrayList<Integer> yTypes = new ArrayList<Integer>();
	private final ArrayList<Integer> xTypes = new ArrayList<Integer>();
	
	
	
	public DynamicPlotModel(final CyclicIntBuffer buf)
	{
		this(buf,null,null,null);
	}
	
	public DynamicPlotModel(final CyclicIntBuffer buf, final Integer type)
	{
		this(buf,type,null,null);
	}
	
	public DynamicPlotModel(final CyclicIntBuffer y, final CyclicIntBuffer x)
	{
		this(y,null,x,null);
	}
	
	public DynamicPlotModel(final CyclicIntBuffer y, final Integer yType, final CyclicIntBuffer x, final Integer xType)
	{
		super();
		
		yData.add(y);
		yTypes.add(yType);
		xData.add(x);
		xTypes.add(xType);
	}
	
	

	public void add(final CyclicIntBuffer buf)
	{
		add(buf,null,null,null);
	}
	
	public void add(final CyclicIntBuffer buf, final Integer type)
	{
		add(buf,type,null,null);
	}
	
	public void add(final CyclicIntBuffer y, final CyclicIntBuffer x)
	{
		add(y,null,x,null);
	}
	
	public void add(final CyclicIntBuffer y, final Integer yType, final CyclicIntBuffer x, final Integer xType)
	{
		yData.add(y);
		yTypes.add(yType);
		xData.add(x);
		xTypes.add(xType);
		firePlotModelChanged();
	}
	
	
	/**
	 * The set overloads replace only the parts they are given, and the other lists keep their
	 * values at that index. Indexes outside the current size throw.
	 */
	public void set(final int index, final CyclicIntBuffer buf)
	{
		yData.set(index,buf);
		firePlotModelChanged();
	}
	
	public void set(final int index, final CyclicIntBuffer buf, final Integer type)
	{
		yData.set(index,buf);
		yTypes.set(index,type);
		firePlotModelChanged();
	}
	
	public void set(final int index, final CyclicIntBuffer y, final CyclicIntBuffer x)
	{
		yData.set(index,y);
		xData.set(index,x);
		firePlotModelChanged();
	}
	
	public void set(final int index, final CyclicIntBuffer y, final Integer yType, final CyclicIntBuffer x, final Integer xType)
	{
		yData.set(index,y);
		yTypes.set(index,yType);
		xData.set(index,x);
		xTypes.set(index,xType);
		firePlotModelChanged();
	}
	
	
	public void setY(final int index, final CyclicIntBuffer y)
	{
		yData.set(index,y);
		firePlotModelChanged();
	}
	
	public void setYtype(final int index, final int type)
	{
		yTypes.set(index,type);
		firePlotModelChanged();
	}
	
	public void setX(final int index, final CyclicIntBuffer x)
	{
		xData.set(index,x);
		firePlotModelChanged();
	}
	
	public void setXtype(final int index, final int type)
	{
		xTypes.set(index,type);
		firePlotModelChanged();
	}
	
	
	@Override
	public int getDataCount()
	{
		return yData.size();
	}
	
	@Override
	public int getValueCount(final int series)
	{
		// The count comes from the y buffer when there is one, else from x, else 0. When both
		// exist, getX is asked for indexes up to the y buffer's size.
		final CyclicIntBuffer y;
		y = yData.get(series);
		if(y!=null)
		{
			return y.size();
		}
		
		final CyclicIntBuffer x;
		x = xData.get(series);
		if(x!=null)
		{
			return x.size();
		}
		return 0;
	}
	
	@Override
	public double getX(final int series, final int index)
	{
		final CyclicIntBuffer x;
		x = xData.get(series);
		if(x==null)
		{
			// With no x buffer, the sample index is the x value, which spaces points evenly.
			return index;
		}
		return asType(x.get(index),xTypes.get(series));
	}
	
	@Override
	public double getY(final int series, final int index)
	{
		final CyclicIntBuffer y;
		y = yData.get(series);
		if(y==null)
		{
			// With no y buffer, the index is plotted as y.
			return index;
		}
		return asType(y.get(index),yTypes.get(series));
	}
	
	// Types: 1 unsigned byte, 2 unsigned word, 129 signed byte (default), 130 signed word
	private static int asType(final int value, final Integer type)
	{
		// A null type falls back to 129. For example, 0xFF gives -1 as 129 and 255 as 1, and
		// 0x8000 gives -32768 as 130. An unknown code leaves the value unchanged.
		switch(type==null ? 129 : type)
		{
			case 1:
				return value&255;
			
			case 2:
				return value&65535;
			
			case 129:
				return (byte)value;
			
			case 130:
				return (short)value;
			
			default:
				return value;
		}
	}
}
