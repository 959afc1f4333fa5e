/*
 * Defines the JAX-RS user resource under /users: POST creates a user from JSON, while GET, PUT and
 * DELETE on /users/{name} take the password as the pwd query parameter. GET on /users alone
 * searches with the query parameter.
 */
package sd2223.trab1.api.rest;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import sd2223.trab1.api.User;

@Path(UsersService.PATH)
public interface UsersService {
	
	/**
	 * These constants are both the path-template and query-parameter names, so changing one
	 * changes the URLs clients must use.
	 */
	final static String PWD = "pwd";
	final static String NAME = "name";
	final static String QUERY = "query";
	
	final static String PATH = "/users";

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	String createUser(User user);

	@GET
	@Path("/{" + NAME + "}")
	@Produces(MediaType.APPLICATION_JSON)
	User getUser(@PathParam(NAME) String name, @QueryParam(PWD) String password);

	@PUT
	@Path("/{" + NAME + "}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	User updateUser(@PathParam(NAME) String name, @QueryParam(PWD) String password, User user);

	@DELETE
	@Path("/{" + NAME + "}")
	@Produces(MediaType.APPLICATION_JSON)
	User deleteUser(@PathParam(NAME) String name, @QueryParam(PWD) String password);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	List<User> searchUsers(@QueryParam(QUERY) String pattern);
}
