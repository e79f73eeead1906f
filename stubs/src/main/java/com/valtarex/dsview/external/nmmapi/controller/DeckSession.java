// Stand-in of the management server (host), not part of the add-ons' API: it runs a deck the way the
// host's user interface would. See README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

import com.valtarex.dsview.external.nmmapi.redirection.Redirection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;

/**
 * One user's pass through a deck. The deck definitions come from the add-on's descriptor:
 * <pre>
 * deck.&lt;deckId&gt;=&lt;controller class&gt;
 * deck.&lt;deckId&gt;.cards=&lt;card&gt;,&lt;card&gt;,...   (the card "finish" closes the deck)
 * card.&lt;cardId&gt;=&lt;field&gt;[*][:&lt;prompt class&gt;],...   (* marks a required field)
 * </pre>
 * A request builds a new ControllerData, hands it to the controller (a new instance unless the
 * controller is not stateless), calls initialize(), then for a control execute&lt;Control&gt;On&lt;Card&gt;()
 * or else execute&lt;Control&gt;() (or, for "next" without a handler, the default validation and
 * transition), then populateCard() of the card the deck is on, unless the deck is finished.
 */
public class DeckSession {
    public static final String FINISH = "finish";

    final String deckId;
    String cardId;
    final Map controllerEntity;
    final Map targetEntity;
    final Map auxData;
    List targetResources = new ArrayList();
    Redirection redirection;
    final FormData deckForm;

    private final Properties decks;
    private final ClassLoader loader;
    private final List<String> cards;
    private final Map<String, List<String>> values = new HashMap<String, List<String>>();
    private final Map<String, Map> options = new HashMap<String, Map>();
    private final Map<String, String> prompts = new HashMap<String, String>();
    private final Set<String> deckNames = new LinkedHashSet<String>();
    private final Map<String, FormData> cardForms = new HashMap<String, FormData>();
    private final Map<String, List<String>> required = new HashMap<String, List<String>>();
    private BaseController kept;
    private List<String[]> errors = new ArrayList<String[]>();

    public DeckSession(Properties decks, ClassLoader loader, String deckId, Map controllerEntity, Map targetEntity,
            Map auxData) {
        if (decks.getProperty("deck." + deckId) == null) {
            throw new IllegalArgumentException("no deck " + deckId);
        }
        this.decks = decks;
        this.loader = loader;
        this.deckId = deckId;
        this.controllerEntity = controllerEntity;
        this.targetEntity = targetEntity;
        this.auxData = auxData == null ? new HashMap() : auxData;
        this.cards = Arrays.asList(decks.getProperty("deck." + deckId + ".cards", "").split("\\s*,\\s*"));
        this.cardId = cards.get(0);
        this.deckForm = new FormData(values, options, prompts, deckNames, deckNames);
        for (String card : cards) {
            cardForm(card);
        }
    }

    FormData cardForm(String card) {
        FormData form = cardForms.get(card);
        if (form == null) {
            Set<String> names = new LinkedHashSet<String>();
            List<String> req = new ArrayList<String>();
            for (String spec : decks.getProperty("card." + card, "").split("\\s*,\\s*")) {
                if (spec.length() == 0) {
                    continue;
                }
                String[] parts = spec.split(":", 2);
                String name = parts[0];
                if (name.endsWith("*")) {
                    name = name.substring(0, name.length() - 1);
                    req.add(name);
                }
                if (parts.length > 1) {
                    prompts.put(name, parts[1]);
                }
                names.add(name);
            }
            deckNames.addAll(names);
            required.put(card, req);
            form = new FormData(values, options, prompts, names, deckNames);
            cardForms.put(card, form);
        }
        return form;
    }

    List<String> requiredFields(String card) {
        cardForm(card);
        return required.get(card);
    }

    String nextCard(String card) {
        int idx = cards.indexOf(card);
        return idx >= 0 && idx + 1 < cards.size() ? cards.get(idx + 1) : FINISH;
    }

    String previousCard(String card) {
        int idx = cards.indexOf(card);
        return idx > 0 ? cards.get(idx - 1) : card;
    }

    public String getCardId() { return cardId; }

    public boolean isFinished() { return FINISH.equals(cardId); }

    public FormData getDeckForm() { return deckForm; }

    public FormData getCardForm() { return cardForm(cardId); }

    /** The row a user drilled down on, handed to the controller as the target resource list. */
    public void setTargetResourceList(List resources) { targetResources = resources; }

    public Redirection getRedirection() { return redirection; }

    /** The errors of the last request, each as "property: message" (a card error has no property). */
    public List<String> getErrors() {
        List<String> list = new ArrayList<String>();
        for (String[] e : errors) {
            list.add((e[0] == null ? "" : e[0]) + ": " + e[1]);
        }
        return list;
    }

    /** Shows the current card. */
    public void show() { request(null); }

    /** Shows the given card of the deck (a tab of a deck controller). */
    public void show(String card) {
        cardId = card;
        request(null);
    }

    /** The user presses a control (button) on the current card. */
    public void press(String control) { request(control); }

    private void request(String control) {
        ControllerData cd = new ControllerData(this, control);
        errors = cd.errors();
        BaseController controller = controller();
        controller.setControllerData(cd);
        controller.initialize();
        if (control != null) {
            String name = "execute" + capital(control);
            Method m = method(controller, name + "On" + capital(cardId));
            if (m == null) {
                m = method(controller, name);
            }
            if (m != null) {
                try {
                    m.invoke(controller);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            } else if ("next".equals(control)) {
                cd.performDefaultCardValidation();
                cd.performDefaultCardTransition();
            }
        }
        if (!isFinished()) {
            controller.populateCard();
        }
    }

    private BaseController controller() {
        if (kept != null) {
            return kept;
        }
        try {
            BaseController controller = (BaseController) Class.forName(decks.getProperty("deck." + deckId), true,
                    loader).getDeclaredConstructor().newInstance();
            if (!controller.isStateless()) {
                kept = controller;
            }
            return controller;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the controller of deck " + deckId, e);
        }
    }

    private static Method method(Object o, String name) {
        try {
            return o.getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String capital(String s) {
        return s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
