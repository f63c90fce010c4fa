package com.zensalio.bundle;

import java.util.Dictionary;

/**
 * 
 * <p>
 * 一个表达式过滤器，对Services拼配.
 * </p>
 * 
 */
public interface Filter {
	/**
	 * 过滤match dictionary with this filter.
	 * 
	 * 比较字典中的数据
	 * 
	 * @param dictionary
	 *            处理的目标参数
	 * @return 成功Return是<tt>true</tt>
	 */
	public boolean match(Dictionary dictionary);

	/**
	 * 根据属性值,service properties.
	 * 
	 * @param reference
	 *            ServiceReference.
	 * @return 成功Return是<tt>true</tt>
	 */
	public boolean match(ServiceReference reference);

	/**
	 * 过滤器String 代表
	 * 
	 * @return 过滤字符串
	 */
	@Override
	public String toString();

	/**
	 * 判断该过滤表达式和传递的参数对象obj是否相同.
	 * 
	 * 
	 * @param obj
	 *            要比较的对象
	 * @return 相同的Return是<tt>true</tt>
	 */
	@Override
	public boolean equals(Object obj);

	/**
	 * 返回一个int类型的hashcode
	 * 
	 * @return filter的hashcode.
	 */
	@Override
	public int hashCode();
}
