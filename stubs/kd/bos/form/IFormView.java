/*
 * Stand-in for the platform's view of a page: it shows forms.
 */
package kd.bos.form;

public interface IFormView {

	void showForm(FormShowParameter parameter);
}
