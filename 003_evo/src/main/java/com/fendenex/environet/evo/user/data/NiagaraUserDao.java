/*
 * Wraps each user operation as one request to the Niagara server. A NiagaraRequestBuilder call
 * builds the method, the path, an optional query and a marshaled entity, and
 * NiagaraClient.sendRequest sends it and unmarshals the reply into the classes it is given. The
 * two read methods pass each returned user's links to the client so the Niagara server can be
 * added to them. Create and update return the reply unchanged, and the injected client is the only
 * state.
 */
package com.fendenex.environet.evo.user.data;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import javax.xml.bind.JAXBException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class NiagaraUserDao {

    private final NiagaraClient niagaraClient;

    public UserDto getUser(String username) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/users/" + username).build();
        UserDto userDto = niagaraClient.sendRequest(niagaraRequestDto, UserDto.class);
        // A null reply is returned as it is, and only a non-null user has its links adjusted.
        if (userDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(userDto.getLinks());
        }
        return userDto;
    }

    public QueryResult<UserDto> getUsers(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/users")
                .withQuery(query)
                .build();
        // QueryResult is passed raw, so UserDto is given as the element type to unmarshal; the
        // loop below expects getResults() to be non-null.
        QueryResult<UserDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, UserDto.class);
        for (UserDto userDto : queryResult.getResults()) {
            niagaraClient.addNiagaraServerToExternalLinks(userDto.getLinks());
        }
        return queryResult;
    }

    public UserDto createUser(UserDto userDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/users")
                    .entity(userDto)
                    .build();
        } catch (JAXBException e) {
            // Marshaling the entity can throw the checked JAXBException, which is rethrown as
            // DataSourceException so callers need no throws clause; updateUser does the same.
            throw new DataSourceException("Error marshaling user", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, UserDto.class);
    }

    public UserDto updateUser(String userName, UserDto userDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.put("/users/" + userName)
                    .entity(userDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling user", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, UserDto.class);
    }

    public void deleteUser(String userName) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/users/" +userName)
                .build();
        // A null result type is passed because the reply body of a single delete is not used.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public BatchResultDto deleteUsers(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/users")
                .withQuery(query)
                .build();
        // UserDto and UserPermission are passed as extra classes for the batch reply;
        // UserService.deleteUsers casts each entry of its results to UserDto.
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class, UserDto.class, UserPermission.class);
    }


}
