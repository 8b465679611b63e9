/*
 * Builds one Lucene Document from a parsed PDF, all inside the constructor, and getDocument
 * returns the result. Info entries, form field values, annotation contents and page text each go
 * into their own fields. When ids is true, the text of each of these sections is also appended to
 * one shared writer, which becomes the "all" field. The constructor fixes the order in which
 * sections feed that writer: info, form, annotations, extra, then pages.
 */
package org.galteza.pdf2;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

class DocumentIndexer
{
	private final PDFParser parser;
	private final PDF pdf;
	private final Document document;
	
	DocumentIndexer(PDFParser parser, boolean ids, boolean body, boolean pages)
	{
		this.parser = parser;
		this.pdf = parser.getPDF();
		document = new Document();
		
		// allw is null when ids is false, and every index method checks for null before writing to
		// it.
		StringWriter allw = ids ? new StringWriter() : null;
		
		indexInfo(allw);
		indexForm(allw);
		indexAnnotations(allw);
		indexExtra(allw);
		indexPages(allw, body, pages);
		
		if (ids) {
			String all = allw.toString();
			// The "all" field is added only when at least one section produced text.
			if (all.length() > 0) {
				document.add(new TextField("all", all, Field.Store.YES));
			}
		}
	}
	
	Document getDocument()
	{
		return document;
	}
	
	private void indexPages(StringWriter allw, boolean body, boolean pages)
	{
		StringWriter bodyw = new StringWriter();
		// Each page adds a field numbered from 1, so the third page (i=2) becomes "page.3". Its
		// text is also appended to the body and all writers, in page order.
		for (int i=0; i<pdf.getNumberOfPages(); i++) {
			String pagetext = parser.getPageExtractor(i).getTextAsStringBuffer().toString();
			// A page whose text is empty or only whitespace adds no page field and contributes
			// nothing to body or all.
			if (pagetext.trim().length() > 0) {
				if (pages) {
					document.add(new TextField("page."+(i+1), pagetext, Field.Store.YES));
				}
				if (body) {
					bodyw.write(pagetext);
				}
				if (allw != null) {
					allw.write(pagetext);
				}
			}
		}
		String body2 = bodyw.toString();
		if (body2.length() > 0) {
			document.add(new TextField("body", body2, Field.Store.YES));
		}
	}

	private void indexInfo(StringWriter allw)
	{
		StringWriter infow = new StringWriter();
		Map<String,Object> info = pdf.getInfo();
		// Non-string info values are skipped. Each string kept for the combined text is followed
		// by a newline.
		for (Map.Entry<String,Object> entry : info.entrySet()) {
			String key = entry.getKey();
			if (entry.getValue() instanceof String) {
				// The choice depends on whether the map also holds a companion key made of "_"
				// plus this key, for example "_Title" beside "Title".
				if (!info.containsKey("_"+key)) {
					infow.write(((String)entry.getValue())+"\n");
					document.add(new TextField("info."+key, (String)entry.getValue(), Field.Store.YES));
				} else {
					/*
					 * Stored as a single un-analyzed term, and not added to the combined "info" text
					 */
					document.add(new StringField("info."+key, (String)entry.getValue(), Field.Store.YES));
				}
			}
		}
		String info2 = infow.toString();
		if (info2.length() > 0) {
			document.add(new TextField("info", info2, Field.Store.YES));
			if (allw != null) allw.write(info2);
		}
	}

	private void indexForm(StringWriter allw)
	{
		// Form fields are read only when the Root dictionary has an AcroForm key. Each value
		// becomes a "form.<name>" field and one newline-terminated line of the combined "form"
		// text.
		if (pdf.getDictionary("Root").containsKey("AcroForm")) {
			StringWriter formw = new StringWriter();
			for (Map.Entry<String,FormElement> entry : pdf.getForm().getElements().entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue().getValue();
				document.add(new TextField("form."+key, value, Field.Store.YES));
				formw.write(value+"\n");
			}
			String form = formw.toString();
			if (form.length() > 0) {
				document.add(new TextField("form", form,  Field.Store.YES));
				if (allw != null) allw.write(form);
			}
		}
	}

	/**
	 * Indexes the contents of every annotation on every page.
	 */
	private void indexAnnotations(StringWriter allw2)
	{
		// This local writer collects only annotation text. The shared writer arrives as allw2 and
		// receives the annotations only when something was collected.
		StringWriter allw = new StringWriter();
		for (int i=0; i<pdf.getNumberOfPages(); i++) {
			List<PDFAnnotation> annots = pdf.getPage(i).getAnnotations();
			for (int j=0; j<annots.size(); j++) {
				String contents = annots.get(j).getContents();
				// Each annotation adds its contents plus a newline, so a single annotation is
				// enough to make the field appear.
				allw.write(contents + "\n");
			}
		}
		String all = allw.toString();
		if (all.length() > 0) {
			document.add(new TextField("annotations",all,  Field.Store.YES));
			if (allw2 != null) allw2.write(all);
		}
	}
	
	/**
	 * Hook for additional indexing; currently adds nothing.
	 */
	private void indexExtra(StringWriter allw)
	{
	}
}
