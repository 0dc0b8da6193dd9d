/*
 * Stores each object as one document: insert turns it into JSON, parses that into a BSON Document
 * and inserts it into the named collection. uri must be set before the first insert, because the
 * client is built from it then and reused; database and collection are read again on each insert.
 */
package ecp.mongo.handle;

import com.alibaba.fastjson.JSON;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * MongoDB文档存储：每个对象保存为集合中的一个文档
 */
public class MongoDocQuery<T> implements IDocQuery<T> {
	private String uri;
	private String database;
	private String collection;
	private MongoClient mongoClient;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public void insert(T doc) {
		getCollection().insertOne(Document.parse(JSON.toJSONString(doc)));
	}

	/**
	 * Synchronized so that concurrent first inserts create one client, not several.
	 */
	private synchronized MongoCollection<Document> getCollection() {
		if (mongoClient == null) {
			mongoClient = MongoClients.create(uri);
		}
		return mongoClient.getDatabase(database).getCollection(collection);
	}

	public synchronized void close() {
		if (mongoClient != null) {
			mongoClient.close();
		}
	}
}
