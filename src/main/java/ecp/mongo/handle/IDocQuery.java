/*
 * Storage contract for documents of type T: each insert call stores one document.
 */
package ecp.mongo.handle;

/**
 * 文档存储接口
 */
public interface IDocQuery<T> {
	public void insert(T doc);
}
