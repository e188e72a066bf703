package biz.brarorex.pcng.service.scan;

import java.util.List;

/**
 * A fax job as handed to a fax connector in a JSON file: sender, subject, how the connector
 * delivers it, the documents to send and the fax destinations.
 */
public class FaxJob {

	/**
	 * How the connector passes the job to the fax provider.
	 */
	public enum Protocol {
		api
	}

	private String sender;
	private String subject;
	private Protocol deliveryProtocol;
	private List<FaxDocument> documents;
	private List<FaxDestination> destinations;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Protocol getDeliveryProtocol() {
		return deliveryProtocol;
	}

	public void setDeliveryProtocol(Protocol deliveryProtocol) {
		this.deliveryProtocol = deliveryProtocol;
	}

	public List<FaxDocument> getDocuments() {
		return documents;
	}

	public void setDocuments(List<FaxDocument> documents) {
		this.documents = documents;
	}

	public List<FaxDestination> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<FaxDestination> destinations) {
		this.destinations = destinations;
	}

	@Override
	public String toString() {
		return "FaxJob(sender=" + sender + ", subject=" + subject + ", documents=" + documents
				+ ", destinations=" + destinations + ")";
	}

	/**
	 * A document to send: its display name and the path of the file.
	 */
	public static class FaxDocument {
		private final String name;
		private final String path;

		public FaxDocument(String name, String path) {
			this.name = name;
			this.path = path;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

		@Override
		public String toString() {
			return "FaxDocument(name=" + name + ", path=" + path + ")";
		}
	}

	/**
	 * A destination: its type (e.g. "fax"), the number, and optionally the recipient's name and
	 * company.
	 */
	public static class FaxDestination {
		private final String type;
		private final String number;
		private String toName = "";
		private String toCompanyName = "";

		public FaxDestination(String type, String number) {
			this.type = type;
			this.number = number;
		}

		public String getType() {
			return type;
		}

		public String getNumber() {
			return number;
		}

		public String getToName() {
			return toName;
		}

		public void setToName(String toName) {
			this.toName = toName;
		}

		public String getToCompanyName() {
			return toCompanyName;
		}

		public void setToCompanyName(String toCompanyName) {
			this.toCompanyName = toCompanyName;
		}

		@Override
		public String toString() {
			return "FaxDestination(type=" + type + ", number=" + number + ", toName=" + toName
					+ ", toCompanyName=" + toCompanyName + ")";
		}
	}
}
