package biz.brarorex.pcng.web.components;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.AbstractFormComponent;

/**
 * A form field that offers a choice of options shown as images, each with a title and an optional
 * subtitle. It renders one radio button per option; the option whose id was submitted becomes the
 * value. Options are matched by id, so a value built separately from the option list still shows
 * as selected.
 */
public abstract class ImageSelect extends AbstractFormComponent {

    /**
     * One choice: the id submitted with the form, the image shown and its texts.
     */
    public static class Option {
        private final String id;
        private final URI image;
        private final String title;
        private final String subtitle;

        public Option(String id, URI image, String title, String subtitle) {
            this.id = id;
            this.image = image;
            this.title = title;
            this.subtitle = subtitle;
        }

        public String getId() {
            return id;
        }

        public URI getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Option && Objects.equals(id, ((Option) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }
    }

    public abstract List<Option> getOptions();

    @Nullable
    public abstract Option getValue();

    public abstract void setValue(@Nullable Option value);

    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        final IForm form = getForm(cycle);
        final String name = form.getElementId(this);
        final List<Option> options = getOptions();

        if (form.isRewinding()) {
            // A disabled field submits nothing, and neither does a group with no button ticked;
            // in both cases the value is left as it was.
            final Option submitted = isDisabled() ? null
                    : findOption(options, cycle.getRequestContext().getParameter(name));
            if (submitted != null) {
                setValue(submitted);
            }
            return;
        }

        final Option value = getValue();

        writer.begin("div");
        renderInformalParameters(writer, cycle);

        for (Option option : options) {
            writer.begin("label");
            writer.attribute("class", "image-select-option");

            writer.beginEmpty("input");
            writer.attribute("type", "radio");
            writer.attribute("name", name);
            writer.attribute("value", option.getId());
            if (option.equals(value)) {
                writer.attribute("checked", "checked");
            }
            if (isDisabled()) {
                writer.attribute("disabled", "disabled");
            }
            writer.closeTag();

            writer.beginEmpty("img");
            writer.attribute("src", option.getImage().toString());
            writer.attribute("alt", option.getTitle());
            writer.closeTag();

            writer.begin("span");
            writer.attribute("class", "image-select-title");
            writer.print(option.getTitle());
            writer.end();

            if (StringUtils.isNotBlank(option.getSubtitle())) {
                writer.begin("span");
                writer.attribute("class", "image-select-subtitle");
                writer.print(option.getSubtitle());
                writer.end();
            }

            writer.end("label");
        }

        writer.end("div");
    }

    /**
     * The option with the submitted id, or null when nothing (or an unknown id) was submitted.
     */
    @Nullable
    private static Option findOption(List<Option> options, @Nullable String id) {
        if (id == null) {
            return null;
        }
        return options.stream().filter(o -> id.equals(o.getId())).findFirst().orElse(null);
    }
}
