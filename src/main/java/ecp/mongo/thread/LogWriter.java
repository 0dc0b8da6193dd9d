/*
 * Runnable that stores one prepared LogDoc through the given IDocQuery when run, so a thread or
 * executor can do the insert outside the calling thread.
 */
package ecp.mongo.thread;

import ecp.mongo.dto.LogDoc;
import ecp.mongo.handle.IDocQuery;

/**
 * 在独立线程中保存调用日志
 */
public class LogWriter implements Runnable {
	private IDocQuery<LogDoc> docQuery;
	private LogDoc logDoc;

	public LogWriter(IDocQuery<LogDoc> docQuery, LogDoc logDoc) {
		this.docQuery = docQuery;
		this.logDoc = logDoc;
	}

	public void run() {
		docQuery.insert(logDoc);
	}
}
