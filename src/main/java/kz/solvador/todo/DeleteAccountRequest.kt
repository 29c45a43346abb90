/*
 * Body for account deletion, naming the account by user_id.
 */
package kz.solvador.todo

data class DeleteAccountRequest(
    val user_id: String
)
