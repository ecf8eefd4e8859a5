// Plain stand-in for the game platform's SDK: the answer to a profile request.
package com.johren.game.sdk.osapi.people;

import com.johren.game.sdk.osapi.JohrenRequest;
import com.johren.game.sdk.osapi.JohrenResponse;
import com.johren.game.sdk.osapi.model.JohrenPerson;

import java.util.List;

public class JohrenPeopleResponse extends JohrenResponse<JohrenRequest<JohrenPeopleResponse>> {

    private final List<JohrenPerson> persons;

    public JohrenPeopleResponse(List<JohrenPerson> persons, String errorMessage) {
        super(errorMessage);
        this.persons = persons;
    }

    public List<JohrenPerson> getPersons() {
        return persons;
    }
}
