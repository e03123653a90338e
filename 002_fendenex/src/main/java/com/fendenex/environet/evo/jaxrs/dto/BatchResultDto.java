package com.fendenex.environet.evo.jaxrs.dto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of an operation on many records: how many matched, how many were processed, the
 * records produced, and one message per record that failed, warned or needs a note.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchResultDto {
	/**
	 * Primitive counters start at 0; increaseNumberProcessed is the only step that changes
	 * numberProcessed here.
	 */
	private int numberMatched;
	private int numberProcessed;
	/** Set by addErrorMessage, so it stays true once any record failed. */
	private boolean hasError;
	private String jobBatchId;
	/**
	 * The records produced by the operation; their classes must be given to JAXB as extra classes
	 * when this dto is marshalled.
	 */
	private List<Object> results = new ArrayList<>();
	/**
	 * The lists start empty so the add methods need no null check.
	 */
	private List<BatchMessage> errorMessages = new ArrayList<>();
	private List<BatchMessage> warningMessages = new ArrayList<>();
	private List<BatchMessage> infoMessages = new ArrayList<>();

	public void increaseNumberProcessed() {
		numberProcessed++;
	}

	public void addErrorMessage(String id, String name, String message) {
		errorMessages.add(new BatchMessage(id, name, message));
		hasError = true;
	}

	public void addWarningMessage(String id, String name, String message) {
		// Warnings and info messages leave hasError untouched.
		warningMessages.add(new BatchMessage(id, name, message));
	}

	public void addInfoMessage(String id, String name, String message) {
		infoMessages.add(new BatchMessage(id, name, message));
	}

	/**
	 * Sorts each message list by record id; messages without an id come first and keep their order.
	 */
	public void orderMessagesById() {
		// Ids compare as strings, so "10" sorts before "9"; List.sort is stable, so equal ids keep
		// the order they were added in.
		Comparator<BatchMessage> byId = Comparator.comparing(BatchMessage::getId,
				Comparator.nullsFirst(Comparator.naturalOrder()));
		errorMessages.sort(byId);
		warningMessages.sort(byId);
		infoMessages.sort(byId);
	}

	/**
	 * One message about one record: its id, its display name and the text.
	 */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class BatchMessage {
		/**
		 * The no-arg constructor is for JAXB unmarshalling; the add methods use the all-args one.
		 */
		private String id;
		private String name;
		private String message;
	}
}
